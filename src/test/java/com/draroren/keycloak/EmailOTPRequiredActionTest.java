/*
 * Checks the email OTP challenge against mocked Keycloak objects. setUp wires the session,
 * context, realm, user and email provider together, and each test picks an OTP policy and runs the
 * challenge through the factory that ServiceLoader finds. The tests then check the stored code
 * attributes, that the code length follows the policy's digit count, and that a mail is sent,
 * skipped or allowed to fail while the context still reports success.
 */
package com.draroren.keycloak;

import static org.junit.Assert.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.ArgumentMatchers.matches;
import static org.mockito.Mockito.doReturn;
import static org.mockito.Mockito.doThrow;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import java.util.List;
import java.util.Map;
import java.util.ServiceLoader;

import org.junit.Before;
import org.junit.Test;
import org.keycloak.authentication.RequiredActionContext;
import org.keycloak.authentication.RequiredActionFactory;
import org.keycloak.email.EmailException;
import org.keycloak.email.EmailTemplateProvider;
import org.keycloak.models.KeycloakContext;
import org.keycloak.models.KeycloakSession;
import org.keycloak.models.OTPPolicy;
import org.keycloak.models.RealmModel;
import org.keycloak.models.UserModel;
import org.mockito.ArgumentCaptor;

public class EmailOTPRequiredActionTest {
    private final KeycloakSession session = mock(KeycloakSession.class);
    private final RealmModel realm = mock(RealmModel.class);
    private final UserModel user = mock(UserModel.class);
    private final EmailTemplateProvider email = mock(EmailTemplateProvider.class);
    private final RequiredActionContext context = mock(RequiredActionContext.class);
    /**
     * Captures the generated code so its format can be checked and the same value matched in the
     * mail parameters.
     */
    private final ArgumentCaptor<String> code = ArgumentCaptor.forClass(String.class);

    @Before
    public void setUp() {
        KeycloakContext keycloakContext = mock(KeycloakContext.class);
        when(session.getContext()).thenReturn(keycloakContext);
        when(keycloakContext.getRealm()).thenReturn(realm);
        // Stubs the provider lookup by class, so the challenge sends its mail through this mock.
        doReturn(email).when(session).getProvider(EmailTemplateProvider.class);
        when(realm.getDisplayName()).thenReturn("Demo Realm");
        when(user.getUsername()).thenReturn("alice");
        when(user.getEmail()).thenReturn("alice@example.org");
        when(context.getSession()).thenReturn(session);
        when(context.getRealm()).thenReturn(realm);
        when(context.getUser()).thenReturn(user);
    }

    /**
     * Runs the challenge through the provider that Keycloak's ServiceLoader lookup creates.
     **/
    private void challenge(OTPPolicy policy) {
        when(realm.getOTPPolicy()).thenReturn(policy);
        // Only the factory whose id is email-otp is run; if no such factory is registered, no
        // challenge runs and the success check below fails.
        for (RequiredActionFactory factory : ServiceLoader.load(RequiredActionFactory.class)) {
            if (factory.getId().equals("email-otp")) {
                factory.create(session).requiredActionChallenge(context);
            }
        }
        // Every test ends here, so each case, including a missing address or a failed send, must
        // still call success on the context.
        verify(context).success();
    }

    @Test
    public void totpCodeIsStoredAndMailed() throws Exception {
        // The policy's digit count is 8, so the captured code must be exactly eight digits; the
        // created-at attribute only has to be a string of digits.
        challenge(new OTPPolicy("totp", "HmacSHA1", 0, 8, 1, 30));
        verify(user).setSingleAttribute(eq("totp_email_code"), code.capture());
        verify(user).setSingleAttribute(eq("totp_email_code_created_at"), matches("\\d+"));
        assertTrue(code.getValue().matches("\\d{8}"));
        // The mail must carry this subject, the realm display name as the only subject argument,
        // the template name, and the username together with the same code that was stored.
        verify(email).send("2FA Email Authentication", List.of("Demo Realm"), "email-otp.ftl",
                Map.of("username", "alice", "otp", code.getValue()));
    }

    @Test
    public void hotpPolicyTakesTheHmacBranch() {
        // A hotp policy with 6 digits and a period of 0 must still store a six-digit code.
        challenge(new OTPPolicy("hotp", "HmacSHA1", 0, 6, 1, 0));
        verify(user).setSingleAttribute(eq("totp_email_code"), code.capture());
        assertTrue(code.getValue().matches("\\d{6}"));
    }

    @Test
    public void userWithoutEmailGetsNoMail() throws Exception {
        // With a null email address, nothing may be sent, yet the challenge must still succeed.
        when(user.getEmail()).thenReturn(null);
        challenge(OTPPolicy.DEFAULT_POLICY);
        verify(email, never()).send(anyString(), any(), anyString(), any());
    }

    @Test
    public void failedSendStillLetsTheLoginGoOn() throws Exception {
        // The send throws EmailException; the test passes only if the challenge catches it and
        // still reaches success.
        doThrow(new EmailException("down")).when(email).send(anyString(), any(), anyString(), any());
        challenge(OTPPolicy.DEFAULT_POLICY);
    }
}
