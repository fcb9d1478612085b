<p>Hello ${username},</p>
<p>your one-time code is <b>${otp}</b>.</p>
