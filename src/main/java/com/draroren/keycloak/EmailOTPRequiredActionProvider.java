package com.draroren.keycloak;

import java.security.SecureRandom;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jboss.logging.Logger;
import org.keycloak.authentication.RequiredActionContext;
import org.keycloak.authentication.RequiredActionProvider;
import org.keycloak.email.EmailException;
import org.keycloak.email.EmailTemplateProvider;
import org.keycloak.models.KeycloakSession;
import org.keycloak.models.OTPPolicy;
import org.keycloak.models.RealmModel;
import org.keycloak.models.UserModel;
import org.keycloak.models.utils.HmacOTP;
import org.keycloak.models.utils.TimeBasedOTP;

public class EmailOTPRequiredActionProvider implements RequiredActionProvider {
    private static final Logger log = Logger.getLogger(EmailOTPRequiredActionProvider.class);
    private static final SecureRandom SECURE_RANDOM = new SecureRandom();

    public void evaluateTriggers(RequiredActionContext context) {
    }

    /**
     * This method initiates the required action execution.
     * Specifically, we generate an OTP code based on the current OTP policy of the Keycloak instance,
     * store it in the user's attributes for validation, and send an email with the OTP code to the user.
     **/
    public void requiredActionChallenge(RequiredActionContext context) {

        String otpCode = generateOtpCode(context.getUser(), context.getSession());
        log.infof("Generated OTP code for user: %s", context.getUser().getUsername());
        context.getUser().setSingleAttribute("totp_email_code", otpCode);
        context.getUser().setSingleAttribute("totp_email_code_created_at", String.valueOf(System.currentTimeMillis()));

        sendOtpEmail(context.getRealm(), context.getSession(), context.getUser(), otpCode);

        context.success();

    }

    /**
     * Generates an OTP code based on the current OTP policy of the Keycloak instance.
     * Supports both HOTP and TOTP algorithms.
     **/
    private String generateOtpCode(UserModel user, KeycloakSession session) {

        OTPPolicy otpPolicy = session.getContext().getRealm().getOTPPolicy();

        log.infof("Generating OTP code based on policy: %s", otpPolicy.getType());

        if (otpPolicy.getType().equals("hotp")) {

            HmacOTP hmacOTP = new HmacOTP(otpPolicy.getDigits(), otpPolicy.getAlgorithm(), otpPolicy.getLookAheadWindow());

            return hmacOTP.generateHOTP(generateSecretKey(), otpPolicy.getInitialCounter());

        } else {

            TimeBasedOTP timeBasedOTP = new TimeBasedOTP(otpPolicy.getAlgorithm(), otpPolicy.getDigits(), otpPolicy.getPeriod(), otpPolicy.getLookAheadWindow());

            return timeBasedOTP.generateTOTP(generateSecretKey());

        }

    }

    /**
     * Creates a fresh random key for a single OTP code.
     **/
    private static String generateSecretKey() {
        byte[] keyBytes = new byte[20];
        SECURE_RANDOM.nextBytes(keyBytes);
        return Base64.getEncoder().encodeToString(keyBytes);
    }

    /**
     * Sends an email with the OTP code to the user.
     **/
    private void sendOtpEmail(RealmModel realm, KeycloakSession session, UserModel user, String otpCode) {

        if (user.getEmail() == null) {

            log.warnf("Could not send access code email due to missing email. realm=%s user=%s",
                    realm.getId(), user.getUsername());
            return;

        }

        // Pass OTP code + username to template
        Map<String, Object> bodyAttributes = new HashMap<>();
        bodyAttributes.put("username", user.getUsername());
        bodyAttributes.put("otp", otpCode);


        /*
         * Subject parameters for the email:
         * - realmName: the name of the Keycloak realm
         */
        String realmName = realm.getDisplayName() != null ? realm.getDisplayName() : realm.getName();
        List<Object> subjectParams = List.of(realmName);

        try {

            EmailTemplateProvider emailProvider = session.getProvider(EmailTemplateProvider.class);
            emailProvider.setRealm(realm);
            emailProvider.setUser(user);

            emailProvider.send("2FA Email Authentication",
                    subjectParams,
                    "email-otp.ftl",
                    bodyAttributes
            );

        } catch (EmailException e) {

            log.errorf(e, "Failed to send access code email. realm=%s user=%s",
                    realm.getId(), user.getUsername());

        }

    }

    public void processAction(RequiredActionContext context) {

    }

    public void close() {
    }

}
