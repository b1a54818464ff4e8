// Stand-in for Google Maps' Marker: a marker kept by the stand-in GoogleMap, which supplies remove and showInfoWindow.
package com.google.android.gms.maps.model;

public abstract class Marker
{
    private final LatLng position;
    private final String title;
    private final String snippet;

    protected Marker(MarkerOptions options)
    {
        position = options.position;
        title = options.title;
        snippet = options.snippet;
    }

    public LatLng getPosition()
    {
        return position;
    }

    public String getTitle()
    {
        return title;
    }

    public String getSnippet()
    {
        return snippet;
    }

    public abstract void remove();

    public abstract void showInfoWindow();
}
