/*
 * Supplies Keycloak with the email OTP required action. Each create call builds a new provider,
 * and getId returns email-otp, the key the test's ServiceLoader loop matches on. The lifecycle
 * hooks keep no state and do nothing.
 */
package com.draroren.keycloak;

import org.keycloak.Config;
import org.keycloak.authentication.RequiredActionFactory;
import org.keycloak.authentication.RequiredActionProvider;
import org.keycloak.models.KeycloakSession;
import org.keycloak.models.KeycloakSessionFactory;

/**
 * Registers the email OTP required action with Keycloak, which finds this factory through the ServiceLoader.
 **/
public class EmailOTPRequiredActionFactory implements RequiredActionFactory {

    public RequiredActionProvider create(KeycloakSession session) {
        return new EmailOTPRequiredActionProvider();
    }

    public String getId() {
        return "email-otp";
    }

    public String getDisplayText() {
        return "Email OTP";
    }

    public void init(Config.Scope config) {
    }

    public void postInit(KeycloakSessionFactory factory) {
    }

    public void close() {
    }

}
