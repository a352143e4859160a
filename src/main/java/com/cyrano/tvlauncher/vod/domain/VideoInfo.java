/*
 * Element type of VideoInfoCache; it carries no fields of its own.
 */
package com.cyrano.tvlauncher.vod.domain;

import java.io.Serializable;

public class VideoInfo implements Serializable {
}
