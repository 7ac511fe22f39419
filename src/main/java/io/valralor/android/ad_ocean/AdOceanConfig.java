/*
 * Holds the emitter ID, placement ID and display type that AdOceanLoader reads to choose between a
 * fullscreen ad and an inline billboard.
 */
package io.valralor.android.ad_ocean;

import android.text.TextUtils;

public class AdOceanConfig {

  public enum Type {
    NORMAL, FULLSCREEN
  }

  String emitterID;
  String placementId;
  Type type;

  /**
   * Defaults the type to NORMAL, so configs built this way load as inline billboards.
   */
  public AdOceanConfig(String emitterID, String placementId) {
    this(emitterID, placementId, Type.NORMAL);
  }

  public AdOceanConfig(String emitterID, String placementId, Type type) {
    this.emitterID = emitterID;
    this.placementId = placementId;
    this.type = type;
  }

  public String getEmitterID() {
    return emitterID;
  }

  public String getPlacementId() {
    return placementId;
  }

  /**
   * True when either ID is null or empty; AdOceanLoader then counts the config as failed and moves
   * on to the next one.
   */
  public boolean isEmpty() {
    return TextUtils.isEmpty(emitterID) || TextUtils.isEmpty(placementId);
  }

  public boolean isFullscreen() {
    return type == Type.FULLSCREEN;
  }
}
