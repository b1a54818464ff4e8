// Stand-in for Google Maps' CameraUpdate: an opaque camera move (the stand-in map draws no tiles).
package com.google.android.gms.maps;

public final class CameraUpdate
{
    CameraUpdate()
    {
    }
}
