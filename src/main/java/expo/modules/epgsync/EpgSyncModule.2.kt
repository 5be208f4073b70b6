package expo.modules.epgsync

/**
 * Tag that labels log output written by this module.
 */
private const val TAG = "EpgSyncModule"
