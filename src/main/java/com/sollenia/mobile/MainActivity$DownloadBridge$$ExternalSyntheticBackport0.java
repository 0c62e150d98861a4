package com.sollenia.mobile;

/**
 * Final class with no members; it adds no behaviour of its own.
 */
public final class MainActivity$DownloadBridge$$ExternalSyntheticBackport0 {
}
