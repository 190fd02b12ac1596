package net.rbgrn.android.glwallpaperservice;

import android.service.wallpaper.WallpaperService;

/**
 * Stand-in for the GLWallpaperService library class, which no registry serves. The app's
 * wallpaper builds its own GL engine on WallpaperService.Engine, so only the base type is needed.
 */
public abstract class GLWallpaperService extends WallpaperService {
}
