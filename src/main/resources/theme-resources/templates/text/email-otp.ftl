Hello ${username},

your one-time code is ${otp}.
