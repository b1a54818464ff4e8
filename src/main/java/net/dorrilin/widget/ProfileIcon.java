/*
 * Shows a profile picture as a LinearLayout built from an inflated layout: either initials on a
 * background view, or a network image that is oval with a white border for a person and
 * corner-rounded for an organization. Values come from XML attributes in inflateView or from
 * init(). Both paths end in loadView, which decides what to show from profileType and which
 * strings are empty. Given profileWidth and profileHeight attributes fix both the layout params
 * and the measured size, and all instances share one static bitmap cache.
 */
package net.dorrilin.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.util.AttributeSet;
import android.util.LruCache;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melnofen.community.wcasd.R;

import net.dorrilin.common.PLBitmapCache;
import net.dorrilin.common.PLBitmapLoader;
import net.dorrilin.common.widget.PLNetworkImageView;

/**
 * ProfileIcon is a view that displays an image from a cache. While this view is in edit mode
 * (layout editor), images will be replaced with a placeholder. During regular execution time
 * (running on the device), network images are loaded.
 */
public class ProfileIcon extends LinearLayout {

    private static String namespace = "http://schemas.android.com/apk/res";
    /**
     * Static, so it is built once when the class loads and shared by every ProfileIcon.
     */
    private static LruCache<String, Bitmap> cache = PLBitmapCache.buildCache();

    public enum ProfileType {
        Person, Organization
    }

    /**
     * Handed to PLNetworkImageView: border width and crop offset for person portraits, radius and
     * zero offset for organization images.
     */
    final int BORDER_FRAME_WIDTH = 6;
    final Point POINTZERO = new Point(0, 0);
    final Point DEFAULT_PORTRAIT_CROP_OFFSET = new Point(0, 20);
    final int ROUNDED_RADIUS = 12;

    private PLNetworkImageView messageImage;
    private TextView messageInitials;
    private View messageInitialsBackground;
    private View profileLayout;
    private String initials;
    private String person;
    private String organization;
    private ProfileType profileType;

    /**
     * Makes sure the layout is inflated into this view only once.
     */
    private boolean isInitialized = false;

    /**
     * Pixel sizes from the attributes; 0 means not given, which skips the size overrides in
     * inflateView, onMeasure and edit-mode loadView.
     */
    private int height;
    private int width;

    public ProfileIcon(Context context) {
        super(context);
        inflateView(context, null);
    }

    public ProfileIcon(Context context, AttributeSet attrs) {
        super(context, attrs);
        inflateView(context, attrs);
    }

    public ProfileIcon(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        inflateView(context, attrs);
    }

    protected void inflateView(Context context, AttributeSet attrs) {

        // Attribute indices are the ProfileIcon styleable's generated R.styleable constants.
        if (!isInitialized) {

            // Inflate and init view controls
            LayoutInflater.from(context).inflate(R.layout.profile_icon, this);
            messageInitialsBackground = findViewById(R.id.message_initials_background);
            messageInitials = (TextView) findViewById(R.id.message_initials);
            messageImage = (PLNetworkImageView) findViewById(R.id.message_image);
            profileLayout = findViewById(R.id.profile_icon);
            isInitialized = true;

            // With null attrs, as from the Context-only constructor, the array holds no values, so
            // both size reads fall back to 0.
            TypedArray styledAttributes = context.getTheme().obtainStyledAttributes(attrs,
                    R.styleable.ProfileIcon, 0, 0);

            try {
                height = styledAttributes
                        .getDimensionPixelSize(R.styleable.ProfileIcon_profileHeight, 0);
                width = styledAttributes.getDimensionPixelSize(R.styleable.ProfileIcon_profileWidth, 0);
                // valueOf needs the exact name Person or Organization. A missing attribute gives
                // null and valueOf throws, so the catch leaves profileType, initials, person and
                // organization unset while keeping width and height.
                profileType = ProfileType.valueOf(styledAttributes.getString(R.styleable.ProfileIcon_profileType));
                initials = styledAttributes.getString(R.styleable.ProfileIcon_profileInitials);
                person = styledAttributes.getString(R.styleable.ProfileIcon_profilePersonImage);
                organization = styledAttributes
                        .getString(R.styleable.ProfileIcon_profileOrganizationImage);
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // In finally, so the TypedArray is recycled even when parsing throws.
                styledAttributes.recycle();
            }

        }

        // Render
        loadView();

        // Without a size from the attributes (an icon built in code) the caller's layout params size it.
        if (width == 0 || height == 0) {
            return;
        }

        // Existing params, if any, are resized in place; a view still in its constructor normally
        // has none, so new params of the attribute size are created.
        LinearLayout.LayoutParams viewLayoutParams = (LinearLayout.LayoutParams) getLayoutParams();

        if (viewLayoutParams == null) {
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(width, height);
            setLayoutParams(params);
        } else {
            viewLayoutParams.height = height;
            viewLayoutParams.width = width;
            setLayoutParams(viewLayoutParams);
        }

    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // The attribute size, when given, wins over whatever the parent measured; children are then
        // measured exactly to the icon's size.
        if (width != 0 && height != 0) {
            setMeasuredDimension(width, height);
        }

        int count = getChildCount();

        for (int i = 0; i < count; ++i) {
            View view = getChildAt(i);
            view.measure(MeasureSpec.makeMeasureSpec(getMeasuredWidth(), MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(getMeasuredHeight(), MeasureSpec.EXACTLY));
        }

    }

    /**
     * Null is tested first, so isEmpty() is never called on null.
     */
    public boolean isEmpty(String string) {
        return (string == null || string == "" || string.isEmpty());
    }

    public void loadView() {
        // In the layout editor only the size and a static preview are applied, and nothing at all
        // without a height attribute.
        if (isInEditMode()) {
            if (height != 0) {
                LayoutParams layoutParams = (LayoutParams) profileLayout.getLayoutParams();
                layoutParams.height = height;
                layoutParams.width = width;
                profileLayout.setLayoutParams(layoutParams);

                if (profileType == ProfileType.Person) {
                    messageInitials.setText(initials);
                    messageImage.setVisibility(GONE);
                    messageInitialsBackground.setVisibility(VISIBLE);
                } else {
                    // This is an organization profile
                    messageImage.setImageResource(R.drawable.organization_default);
                }
            }
        } else {
            // Not in edit mode, load the controls

            float ratio = (height == 0) ? 1.0f : (float) width / height;

            // The ratio above is the attribute width over height, 1.0 without a height to avoid
            // dividing by zero; a 120 by 80 icon gives 1.5.
            if (profileType == ProfileType.Person) {
                // A person without an image URL shows initials, falling back to "n/a"; the
                // fallback is stored in the field, so later loadView calls keep it.
                if (isEmpty(person)) {
                    if (isEmpty(initials)) {
                        initials = "n/a";
                    }

                    messageInitials.setText(initials);
                    messageImage.setVisibility(GONE);
                    messageInitialsBackground.setVisibility(VISIBLE);
                } else {
                    messageImage.setOval(ratio, DEFAULT_PORTRAIT_CROP_OFFSET,
                            PLBitmapLoader.Gravity.TOPCENTER);
                    messageImage.setBorder(BORDER_FRAME_WIDTH, Color.WHITE);

                    // Use placeholder in edit mode
                    if (isInEditMode()) {
                        messageImage.setImageResource(net.dorrilin.common.R.drawable.ic_contact_picture);
                        messageImage.setBackgroundResource(net.dorrilin.common.R.drawable.rounded_textview_background);
                    } else {
                        // The shared cache and a default resource are set before the URL is handed
                        // over.
                        messageImage.setCache(cache);
                        messageImage.setDefaultImageResId(R.drawable.account_default);
                        messageImage.overwriteImageUrl(person);
                    }

                    // Outside edit mode, each branch sets both the image and the
                    // initials-background visibility, so a later init can switch between the two
                    // displays.
                    messageImage.setVisibility(VISIBLE);
                    messageInitialsBackground.setVisibility(GONE);
                }
            } else {
                // This is an organization profile
                messageImage.setVisibility(VISIBLE);
                messageInitialsBackground.setVisibility(GONE);

                // The aiming is the keep everything there and round off the corner
                if (isEmpty(organization)) {
                    // An organization without an image URL gets a bundled default drawable.
                    messageImage.setImageResource(R.drawable.organization_default);
                } else {

                    // Use placeholder in edit mode
                    if (isInEditMode()) {
                        messageImage.setImageResource(net.dorrilin.common.R.drawable.ic_contact_picture);
                    } else {
                        messageImage.setRounded(ROUNDED_RADIUS, ratio, POINTZERO,
                                PLBitmapLoader.Gravity.CENTER);

                        messageImage.setCache(cache);
                        messageImage.setDefaultImageResId(R.drawable.organization_default);
                        messageImage.overwriteImageUrl(organization);
                    }
                }
            }
        }
    }

    /**
     * Entry point for icons built in code. The type is Organization only when both initials and
     * person are empty, so init(null, "", url) shows the organization image, while init("AB",
     * null, null) shows the initials AB. Width and height keep their attribute values, and
     * loadView re-renders at once.
     */
    public void init(String initials, String person, String organization) {

        if (isEmpty(initials) && isEmpty(person)) {
            profileType = ProfileType.Organization;
        } else {
            profileType = ProfileType.Person;
        }

        this.initials = initials;
        this.person = person;
        this.organization = organization;

        loadView();
    }

}
