// Stand-in for Google Maps' UiSettings: the stand-in map has no gestures or zoom controls, only a my-location button.
package com.google.android.gms.maps;

public final class UiSettings
{
    private final GoogleMap map;
    boolean myLocationButtonEnabled = true;

    UiSettings(GoogleMap map)
    {
        this.map = map;
    }

    public void setMyLocationButtonEnabled(boolean enabled)
    {
        myLocationButtonEnabled = enabled;
        map.updateMyLocationButton();
    }

    public void setRotateGesturesEnabled(boolean enabled)
    {
    }

    public void setTiltGesturesEnabled(boolean enabled)
    {
    }

    public void setZoomControlsEnabled(boolean enabled)
    {
    }
}
