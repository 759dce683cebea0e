// Stand-in for the ad service's configuration (the ad service is not rebuilt): the ad kinds the
// screens ask for.
package com.mivorio.dev295341.app348891.ads;

public enum AdConfig {
    CONTENT
}
