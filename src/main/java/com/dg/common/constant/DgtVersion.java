package com.dg.common.constant;

/**
 * Minimum version constants.
 * DGT_GTD_MIN_VERSION - Minimum UM version.
 * DGT_GTD_TOODLEDO_MIN_VERSION - Minimum Toodledo version.
 * DGT_GTD_VALUE_PACK_MIN_VERSION - Minimum Value pack version.
 */
public interface DgtVersion {
    
    public static final int DGT_GTD_MIN_VERSION = 326;
    
    public static final int DGT_GTD_TOODLEDO_MIN_VERSION = 126;
    
    public static final int DGT_GTD_VALUE_PACK_MIN_VERSION = 108;
    
}
