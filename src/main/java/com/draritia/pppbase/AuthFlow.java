package com.draritia.pppbase;

/**
 * Callbacks of the sign-in flow.
 */
public class AuthFlow
{
    public interface LoginCallback
    {
        /**
         * UserAccount passes true with a null err on success, or false with a message on failure.
         */
        void onResult(Boolean ok, String err);
    }

    public interface LogoutAction
    {
        void logOut();
    }

    /**
     * A sign-in that cannot go on signs the user out.
     */
    public static void notifyFailure(LogoutAction action)
    {
        // The failure is logged before the sign-out runs.
        Util.Log("Sign-in failed. Signing out.");
        action.logOut();
    }
}
