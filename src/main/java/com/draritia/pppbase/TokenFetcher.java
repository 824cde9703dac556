package com.draritia.pppbase;

import android.content.Context;
import android.content.SharedPreferences;

import app.braverix.SerialTaskRunner;
import com.google.android.gms.tasks.Task;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;

/**
 * Keeps the session token in the account preferences. Requests and restores run one after another
 * on a SerialTaskRunner, so a request never overtakes a restore.
 */
public class TokenFetcher
{
    /**
     * A single instance, so every caller shares one runner and its order.
     */
    public static final TokenFetcher shared = new TokenFetcher();

    private static final String SESSION_TOKEN = "session_token";

    /**
     * A single thread, so tasks run in the order they were submitted.
     */
    private final SerialTaskRunner runner = new SerialTaskRunner(Executors.newSingleThreadExecutor());

    private static SharedPreferences preferences()
    {
        // DataManager's context must be set before any task runs.
        return DataManager.getContext().getSharedPreferences(UserAccount.PREFERENCES, Context.MODE_PRIVATE);
    }

    /**
     * The task's result is the stored token's bytes, empty when none is stored.
     */
    public Task requestToken()
    {
        return runner.submit(
                new Callable()
                {
                    @Override
                    public byte[] call()
                    {
                        String token = preferences().getString(SESSION_TOKEN, null);
                        // The token is stored as a string and returned as its UTF-8 bytes. An
                        // empty array means none is stored.
                        return token == null ? new byte[0] : token.getBytes(StandardCharsets.UTF_8);
                    }
                });
    }

    public Task restoreSession(final String token)
    {
        return runner.submit(
                new Callable()
                {
                    @Override
                    public Void call()
                    {
                        // commit writes before returning, so a request queued after this sees the
                        // token. A null token removes the key.
                        preferences().edit().putString(SESSION_TOKEN, token).commit();
                        return null;
                    }
                });
    }
}
