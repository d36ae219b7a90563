package com.brilevan.yksmartplug.view;

import android.content.Context;
import android.content.SharedPreferences;

import java.security.MessageDigest;
import java.util.List;

/**
 * Keeps the gesture lock: only a SHA-1 hash of the pattern is stored, in private preferences.
 */
public class LockPatternUtils {

    private static final String PREFS_NAME = "lock_pattern";
    private static final String KEY_PATTERN_HASH = "pattern_hash";

    private SharedPreferences mPrefs;

    private LockPatternUtils(Context context) {
        // The application context is used so that the caller's activity is not retained.
        mPrefs = context.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /** A light wrapper over the application's preferences, so no stale context is kept. */
    public static LockPatternUtils getInstance(Context context) {
        return new LockPatternUtils(context);
    }

    public boolean savedPatternExists() {
        // A stored hash is the only sign that a lock is set.
        return mPrefs.getString(KEY_PATTERN_HASH, null) != null;
    }

    public boolean checkPattern(List<LockPatternView.Cell> pattern) {
        String saved = mPrefs.getString(KEY_PATTERN_HASH, null);
        // A null pattern, or no saved lock, never matches.
        return saved != null && pattern != null && saved.equals(hash(pattern));
    }

    public void clearLock() {
        // commit() writes synchronously, so the change is on disk before this method returns.
        mPrefs.edit().remove(KEY_PATTERN_HASH).commit();
    }

    public void saveLockPattern(List<LockPatternView.Cell> pattern) {
        mPrefs.edit().putString(KEY_PATTERN_HASH, hash(pattern)).commit();
    }

    /** SHA-1, as hex, of one byte per cell (row * 3 + column) in drawing order. */
    private static String hash(List<LockPatternView.Cell> pattern) {
        byte[] bytes = new byte[pattern.size()];
        for (int i = 0; i < bytes.length; i++) {
            LockPatternView.Cell cell = pattern.get(i);
            // This gives one value from 0 to 8 per cell. For example, (1,2) gives 5. Order
            // matters: the same cells drawn in another order hash differently. Changing this
            // encoding makes every stored lock unmatchable.
            bytes[i] = (byte) (cell.getRow() * 3 + cell.getColumn());
        }
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-1").digest(bytes)) {
                // Two hex digits per byte, so the 20-byte SHA-1 digest becomes 40 characters.
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (Exception e) {
            // SHA-1 is one of the digests every Java platform must provide, so this is rethrown
            // unchecked.
            throw new RuntimeException(e);
        }
    }
}
