// Stand-in for Google Maps' GoogleMap: keeps the markers the app adds, shows the info window of a marker
// and a my-location button in the fragment's plain view, and calls the app's listeners. Draws no tiles.
package com.google.android.gms.maps;

import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public class GoogleMap
{
    public interface CancelableCallback
    {
        void onFinish();

        void onCancel();
    }

    public interface InfoWindowAdapter
    {
        View getInfoWindow(Marker marker);

        View getInfoContents(Marker marker);
    }

    public interface OnInfoWindowClickListener
    {
        void onInfoWindowClick(Marker marker);
    }

    public interface OnMyLocationButtonClickListener
    {
        boolean onMyLocationButtonClick();
    }

    private final List<Marker> markers = new ArrayList<>();
    private final UiSettings uiSettings = new UiSettings(this);
    private FrameLayout view;
    private Button myLocationButton;
    private View infoWindow;
    private Marker infoWindowMarker;
    private boolean myLocationEnabled;
    private InfoWindowAdapter infoWindowAdapter;
    private OnInfoWindowClickListener onInfoWindowClickListener;
    private OnMyLocationButtonClickListener onMyLocationButtonClickListener;

    FrameLayout attach(FrameLayout mapView)
    {
        hideInfoWindow();
        view = mapView;
        view.setBackgroundColor(0xFFE8E4DC);
        myLocationButton = new Button(view.getContext());
        myLocationButton.setText("My location");
        myLocationButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (onMyLocationButtonClickListener != null)
                {
                    // The returned flag is ignored here, while in the library false lets the map
                    // move to the user's location.
                    onMyLocationButtonClickListener.onMyLocationButtonClick();
                }
            }
        });
        view.addView(myLocationButton, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.END));
        updateMyLocationButton();
        return view;
    }

    void updateMyLocationButton()
    {
        if (myLocationButton != null)
        {
            myLocationButton.setVisibility(myLocationEnabled && uiSettings.myLocationButtonEnabled ? View.VISIBLE : View.GONE);
        }
    }

    /** Stand-in only (tests): the markers on the map, in the order they were added. */
    public List<Marker> getMarkers()
    {
        return markers;
    }

    public Marker addMarker(MarkerOptions options)
    {
        Marker marker = new Marker(options)
        {
            @Override
            public void remove()
            {
                markers.remove(this);
                if (infoWindowMarker == this)
                {
                    hideInfoWindow();
                }
            }

            @Override
            public void showInfoWindow()
            {
                showInfoWindowOf(this);
            }
        };
        markers.add(marker);
        return marker;
    }

    public void clear()
    {
        markers.clear();
        hideInfoWindow();
    }

    /**
     * Calls onFinish at once and moves nothing, while the library animates for durationMs first
     * and calls onCancel if interrupted.
     */
    public void animateCamera(CameraUpdate update, int durationMs, CancelableCallback callback)
    {
        if (callback != null)
        {
            callback.onFinish();
        }
    }

    public UiSettings getUiSettings()
    {
        return uiSettings;
    }

    public void setMyLocationEnabled(boolean enabled)
    {
        myLocationEnabled = enabled;
        updateMyLocationButton();
    }

    public void setInfoWindowAdapter(InfoWindowAdapter adapter)
    {
        infoWindowAdapter = adapter;
    }

    public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener)
    {
        onInfoWindowClickListener = listener;
    }

    public void setOnMyLocationButtonClickListener(OnMyLocationButtonClickListener listener)
    {
        onMyLocationButtonClickListener = listener;
    }

    private void hideInfoWindow()
    {
        if (infoWindow != null && infoWindow.getParent() != null)
        {
            ((ViewGroup) infoWindow.getParent()).removeView(infoWindow);
        }
        infoWindow = null;
        infoWindowMarker = null;
    }

    /** Shows the adapter's window, else its contents, else the title and snippet; a click on it goes to the listener. */
    private void showInfoWindowOf(final Marker marker)
    {
        hideInfoWindow();
        if (view == null)
        {
            return;
        }
        View window = infoWindowAdapter == null ? null : infoWindowAdapter.getInfoWindow(marker);
        if (window == null && infoWindowAdapter != null)
        {
            // The contents are shown bare here, without the default window frame that the library
            // puts around them.
            window = infoWindowAdapter.getInfoContents(marker);
        }
        if (window == null)
        {
            TextView text = new TextView(view.getContext());
            text.setBackgroundColor(0xFFFFFFFF);
            text.setText(marker.getSnippet() == null ? marker.getTitle() : marker.getTitle() + "\n" + marker.getSnippet());
            window = text;
        }
        window.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (onInfoWindowClickListener != null)
                {
                    onInfoWindowClickListener.onInfoWindowClick(marker);
                }
            }
        });
        view.addView(window, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        infoWindow = window;
        infoWindowMarker = marker;
    }
}
