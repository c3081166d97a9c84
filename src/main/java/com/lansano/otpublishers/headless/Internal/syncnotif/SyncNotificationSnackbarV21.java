package com.lansano.otpublishers.headless.Internal.syncnotif;

/**
 * The sync notification for UI mode 101, the same snackbar.
 */
final class SyncNotificationSnackbarV21 extends SyncNotificationSnackbar {
}
