/*
 * Declares an empty final class with no fields or methods, so it holds no state and does no work.
 */
package com.cyrano.tvlauncher.view;

public final class TVTabLayout$$ExternalSyntheticApiModelOutline0 {
}
