package com.belrevan.coresdk;

import android.support.annotation.NonNull;

/**
 * Holds the six server endpoint URLs passed to AuthApi.create during Core.init. applyPlugin,
 * getChallenge, getBiAuthData, checkBiAuthData and confirmApplyPlugin are checked for null or
 * empty values at construction.
 */
public class CoreUrls {
    /**
     * The fields are package-private, so classes in com.belrevan.coresdk read them directly
     * without getters.
     */
    String applyPluginUrl;
    String getChallengeUrl;
    String getBiAuthDataUrl;
    String checkBiAuthDataUrl;
    String verifyAppUrl;
    String confirmApplyPluginUrl;

    public CoreUrls(@NonNull String applyPlugin,
                    @NonNull String getChallenge,
                    @NonNull String getBiAuthData,
                    @NonNull String checkBiAuthData,
                    @NonNull String verifyApp,
                    @NonNull String confirmApplyPlugin)
            throws CoreException {
        // All checks run before any field is assigned, so a failing constructor never yields a
        // half-filled object.
        checkNotEmpty(applyPlugin);
        checkNotEmpty(getChallenge);
        checkNotEmpty(getBiAuthData);
        checkNotEmpty(checkBiAuthData);
        checkNotEmpty(confirmApplyPlugin);

        applyPluginUrl = applyPlugin;
        getChallengeUrl = getChallenge;
        getBiAuthDataUrl = getBiAuthData;
        checkBiAuthDataUrl = checkBiAuthData;
        verifyAppUrl = verifyApp;
        confirmApplyPluginUrl = confirmApplyPlugin;
    }

    private static void checkNotEmpty(String url) throws CoreException {
        if (url == null || url.isEmpty()) {
            // Throws PARAMETER_ERROR. @NonNull is only an annotation and does not itself stop a
            // null from reaching this check.
            throw new CoreException(CoreException.PARAMETER_ERROR, "param is null or empty");
        }
    }

    @Override
    public String toString() {
        return "CoreUrls{" +
                "mApplyPlugin='" + applyPluginUrl + '\'' +
                ", mGetChallenge='" + getChallengeUrl + '\'' +
                ", mGetBiAuthData='" + getBiAuthDataUrl + '\'' +
                ", mCheckBiAuthData='" + checkBiAuthDataUrl + '\'' +
                ", mVerifyApp='" + verifyAppUrl + '\'' +
                ", mConfirmApplyPlugin='" + confirmApplyPluginUrl + '\'' +
                '}';
    }
}
