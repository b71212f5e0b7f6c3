/*
 * Holds the style settings used to place and draw one view: position, size, text, image, border,
 * background and effects. Setters turn raw string or JSON values into ready values. They use
 * UiUtils.parseDimension for positions and font size, ViewUtils.dpToPx for radii and
 * ViewUtils.resolveColor for colours. Nested Gradient, Shadow and CornerRadius objects are built
 * from JSON. The screen size read once in the constructor is the reference for setXPixels and
 * setYPixels, so a style built before the app is available falls back to a reference of 1.
 */
package abbi.io.abbisdk;

import android.graphics.Point;
import android.text.TextUtils;
import android.widget.ImageView;

import org.json.JSONArray;
import org.json.JSONObject;

public class ViewStyle {
    /**
     * The four sides are set through parseDimension with a reference of 1 and stay 0 until set.
     */
    public int left = 0;
    public int right = 0;
    public int top = 0;
    public int bottom = 0;
    public Integer width;
    public Integer height;
    public String textColor;
    /**
     * Null until setStrokeColor resolves a colour string and an opacity into it.
     */
    public Integer strokeColor = null;
    /**
     * position in pixels
     */
    public int xPixels = 0;
    public int yPixels = 0;
    /**
     * Kept as the raw string it was set to, unlike xPixels, which is parsed.
     */
    public String xOffset = "0";
    public String yOffset = "0";

    public double fontSize = 0;
    public Float lineHeight;
    public String fontName;

    public String tooltip = null;
    public String description = null;
    public String title;
    public String colorCode = null;


    public String altText;

    public String hint;
    public String textContent = "";
    public String imageUrl = null;
    public String imageName = null;
    public String imagePath = null;
    public String imageSource = null;

    public int borderWidth;
    public String borderColor;
    public String background = null;
    public int borderRadius = 0;
    public int cornerRadius = 0;

    public String content = null;


    public boolean roundCorners = false;
    public boolean enabled;
    public boolean active;
    public boolean hidden;
    public String padding;
    public ImageView.ScaleType scaleType;
    public float zoom = 1;


    public String placeholder = null;
    public AnimationConfig animation = null;
    /**
     * Per-corner radii, separate from the single borderRadius and cornerRadius values.
     */
    public CornerRadius corners = null;
    public EffectConfig effects = null;
    public TransformConfig transform = null;
    public String alignment = "center";
    public String gravity;
    public Gradient gradientBorder = null;
    public Shadow innerShadow = null;
    public Gradient gradient = null;
    public Gradient backgroundGradient = null;
    public Shadow outerShadow = null;
    public double rotation;
    /**
     * Null when ABBI.getApp() was null or reading the size failed; the pixel setters then use 1 as
     * the reference.
     */
    public Point screenSize;

    /**
     * The screen size is read only here, so a later change of screen size is not seen by
     * setXPixels or setYPixels.
     */
    public ViewStyle() {
        scaleType = ImageView.ScaleType.FIT_XY;
        try {
            if (ABBI.getApp() != null) {
                screenSize = ViewUtils.getScreenSize();
            }
        } catch (Exception e) {
            SdkLog.error("failed ro get screenSize " + e.getMessage());
        }
    }


    public void setPadding(String padding) {
        this.padding = padding;
    }


    public boolean isActive() {
        return active;
    }


    public int getLeft() {
        return left;
    }

    public void setTextColor(String textColor) {
        this.textColor = textColor;
    }

    public float getZoom() {
        return zoom;
    }

    public void setXOffset(String xOffset) {
        this.xOffset = xOffset;
    }


    public Integer getWidth() {
        return width;
    }

    /**
     * The screen width is the reference size handed to parseDimension, or 1 when no screen size
     * was read.
     */
    public void setXPixels(String x) {
        int sizeX = screenSize != null ? screenSize.x : 1;
        xPixels = UiUtils.parseDimension("x", x, sizeX);

    }


    public Integer getHeight() {
        return height;
    }

    /**
     * Same as setXPixels, but against the screen height.
     */
    public void setYPixels(String y) {
        int sizeY = screenSize != null ? screenSize.y : 1;
        yPixels = UiUtils.parseDimension("y", y, sizeY);
    }


    public Float getLineHeight() {
        return lineHeight;
    }


    public String getPlaceholder() {
        return placeholder;
    }


    public int getRight() {
        return right;
    }


    public ImageView.ScaleType getScaleType() {
        return scaleType;
    }

    public Shadow getInnerShadow() {
        return innerShadow;
    }


    public EffectConfig getEffects() {
        return effects;
    }


    public String getAlignment() {
        return alignment;
    }

    public String getContent() {
        return content;
    }


    public Gradient getBackgroundGradient() {
        return backgroundGradient;
    }


    public int getBorderWidth() {
        return borderWidth;
    }


    public Shadow getOuterShadow() {
        return outerShadow;
    }

    public int getTop() {
        return top;
    }


    public String getGravity() {
        return gravity;
    }


    public CornerRadius getCorners() {
        return corners;
    }


    public String getPadding() {
        return padding;
    }


    public String getTextColor() {
        return textColor;
    }

    public String getXOffset() {
        return xOffset;
    }


    public int getXPixels() {
        return xPixels;
    }

    public int getYPixels() {
        return yPixels;
    }


    public boolean isEnabled() {
        return enabled;
    }

    /**
     * The inverse of hidden, which defaults to false, so a new style is visible.
     */
    public boolean isVisible() {
        return !hidden;
    }

    public String getDescription() {
        return description;
    }

    public void setRotation(double rotation) {
        this.rotation = rotation;
    }

    public void setBorderWidth(int borderWidth) {
        this.borderWidth = borderWidth;
    }

    public void setTransform(TransformConfig transform) {
        this.transform = transform;
    }

    public void setAnimation(AnimationConfig animation) {
        this.animation = animation;
    }

    public void setEffects(EffectConfig effects) {
        this.effects = effects;
    }

    public void setScaleType(ImageView.ScaleType scaleType) {
        this.scaleType = scaleType;
    }

    /**
     * Null gives 1; any other value is divided by 1.2, e.g. 2.4 gives about 2.0 and 1.2 gives 1.0.
     */
    public void setZoom(Double zoom) {
        this.zoom = zoom != null ? zoom.floatValue() / 1.2f : 1;

    }

    /**
     * The cast needs an Integer or null; any other boxed number, such as a Long or Double, throws
     * ClassCastException to the caller.
     */
    public void setWidth(Object width) {
        this.width = width != null ? (Integer) width : null;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    /**
     * opacity is unboxed, so it must not be null.
     */
    public void setStrokeColor(String strokeColor, Double opacity) {
        this.strokeColor = ViewUtils.resolveColor(strokeColor, opacity.floatValue());
    }

    /**
     * With isString, the text goes through parseDimension against a reference of 1 and yields a
     * whole number. Otherwise it must be a plain number, e.g. "14.5" gives 14.5, and anything else
     * throws NumberFormatException.
     */
    public void setFontSize(String fontSize, boolean isString) {

        this.fontSize = isString ? UiUtils.parseDimension("fontSize", fontSize, 1) : Double.parseDouble(fontSize);
    }

    /**
     * Null clears the gradient; a non-null object is parsed right away by Gradient.
     */
    public void setGradient(JSONObject gradient) {
        this.gradient = gradient != null ? new Gradient(gradient) : null;
    }

    public void setRoundCorners(boolean roundCorners) {
        this.roundCorners = roundCorners;
    }

    public String getBackground() {
        return background;
    }

    /**
     * A null argument keeps lineHeight null.
     */
    public void setLineHeight(Double lineHeight) {
        this.lineHeight = lineHeight != null ? Float.valueOf(lineHeight.floatValue()) : null;
    }

    public void setHeight(Object height) {
        this.height = height != null ? (Integer) height : null;
    }

    public void setBackground(String background) {
        this.background = background;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public double getRotation() {
        return rotation;
    }

    public void setGradientBorder(JSONObject gb) {
        this.gradientBorder = gb != null ? new Gradient(gb) : null;
    }

    public void setAltText(String altText) {
        this.altText = altText;
    }

    public void setHidden(boolean hidden) {
        this.hidden = hidden;
    }

    public String getAltText() {
        return altText;
    }

    /**
     * Shadow leaves its fields unset when the object's show flag is false, so a non-null shadow
     * here may still be one that was not shown.
     */
    public void setInnerShadow(JSONObject shadow) {
        this.innerShadow = shadow != null ? new Shadow(shadow) : null;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getTitle() {
        return title;
    }

    public void setBackgroundGradient(JSONObject backgroundGradient) {
        this.backgroundGradient = backgroundGradient != null ? new Gradient(backgroundGradient) : null;
    }

    public void setColorCode(String colorCode) {
        this.colorCode = colorCode;
    }

    /**
     * The style has no opacity of its own for this colour, so it resolves at full opacity 1.
     */
    public Integer getResolvedColor() {
        return ViewUtils.resolveColor(colorCode, 1);
    }


    public void setOuterShadow(JSONObject shadow) {
        this.outerShadow = shadow != null ? new Shadow(shadow) : null;
    }

    /**
     * Any "px" is removed when the text ends with it, and the number is then passed to
     * ViewUtils.dpToPx, e.g. "8px" is handled as 8.0. A null or non-numeric value throws.
     */
    public void setBorderRadius(String borderRadius) {
        borderRadius = borderRadius.endsWith("px") ? borderRadius.replace("px", "") : borderRadius;
        this.borderRadius = ViewUtils.dpToPx(Double.parseDouble(borderRadius));
    }

    public Gradient getGradient() {
        return gradient;
    }


    /**
     * Parsed like setBorderRadius, but only returned by getCornerRadius while roundCorners is
     * true.
     */
    public void setCornerRadius(String cornerRadius) {
        cornerRadius = cornerRadius.endsWith("px") ? cornerRadius.replace("px", "") : cornerRadius;
        this.cornerRadius = (int) ViewUtils.dpToPx(Double.parseDouble(cornerRadius));
    }

    public Integer getStrokeColor() {
        return strokeColor;
    }


    /**
     * Unlike the pixel setters, the side setters pass a reference of 1 rather than a screen size.
     */
    public void setBottom(String bottom) {
        this.bottom = UiUtils.parseDimension("bottom", bottom, 1);
    }

    public int getBorderRadius() {
        return borderRadius;
    }

    public void setImageSource(String imageSource) {
        this.imageSource = imageSource;
    }

    public void setImagePath(String imagePath) {
        this.imagePath = imagePath;
    }

    /**
     * A corner radius set while roundCorners is false reads as 0. For example, "12px" gives 0 with
     * roundCorners false and the dpToPx value of 12 with it true.
     */
    public int getCornerRadius() {
        return roundCorners ? cornerRadius : 0;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }


    public int getBottom() {
        return bottom;
    }


    public void setImageName(String imageName) {
        this.imageName = imageName;
    }

    public TransformConfig getTransform() {
        return transform;
    }

    public void setTextContent(String textContent) {
        this.textContent = textContent;
    }

    public String getImageSource() {
        return imageSource;
    }

    public void setYOffset(String yOffset) {
        this.yOffset = yOffset;
    }

    public String getImagePath() {
        return imagePath;
    }

    public void setHint(String hint) {
        this.hint = hint;
    }

    public double getFontSize() {
        return fontSize;
    }


    public void setFontName(String fontName) {
        this.fontName = fontName;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setBorderColor(String borderColor) {
        this.borderColor = borderColor;
    }


    public String getImageName() {
        return imageName;
    }


    public void setTooltip(String tooltip) {
        this.tooltip = tooltip;
    }

    public Gradient getGradientBorder() {
        return gradientBorder;
    }


    public void setLeft(String left) {
        this.left = UiUtils.parseDimension("left", left, 1);
    }

    public String getTextContent() {
        return textContent;
    }

    public void setPlaceholder(String placeholder) {
        this.placeholder = placeholder;
    }


    public String getYOffset() {
        return yOffset;
    }


    public void setRight(String right) {
        this.right = UiUtils.parseDimension("right", right, 1);
    }

    public String getHint() {
        return hint;
    }

    /**
     * Boolean.parseBoolean is true only for "true" in any letter case; null or any other text
     * gives false.
     */
    public void setEnabled(String enabled) {
        this.enabled = Boolean.parseBoolean(enabled);
    }

    public String getFontName() {
        return fontName;
    }

    public void setAlignment(String alignment) {
        this.alignment = alignment;
    }

    public String getBorderColor() {
        return borderColor;
    }

    public void setContent(String content) {
        this.content = content;
    }


    public String getTooltip() {
        return tooltip;
    }


    public void setTop(String top) {
        this.top = UiUtils.parseDimension("top", top, 1);
    }


    public AnimationConfig getAnimation() {
        return animation;
    }


    public void setGravity(String gravity) {
        this.gravity = gravity;
    }

    public void setCorners(JSONObject corners) {
        this.corners = corners != null ? new CornerRadius(corners) : null;
    }


    /**
     * Gradient built from a JSON spec with a type, an angle or position, and a colors array of
     * stops.
     */
    public static class Gradient {
        public String type;

        public int angle;
        public String position;
        public JSONArray colorStops;

        /**
         * An empty or missing type leaves everything else unread, so getColors returns null.
         * "linear" reads angle with 90 as the default, and "radial" reads position. Any other type
         * reads only the colors, keeping angle 0 and position null.
         */
        public Gradient(JSONObject gradient_ingredients) {
            try {
                type = gradient_ingredients.optString("type");
                if (!TextUtils.isEmpty(type)) {

                    if (type.equals("linear")) {
                        // optInt also returns 90 when angle is present but not a number.
                        angle = gradient_ingredients.optInt("angle", 90);
                    } else if (type.equals("radial")) {
                        position = gradient_ingredients.optString("position");
                    }

                    colorStops = gradient_ingredients.optJSONArray("colors");

                }


            } catch (Exception e) {
                SdkLog.error("" + e.getMessage());
            }
        }


        public int getAngle() {
            return angle;
        }


        /**
         * Returns one colour per stop, in order; a stop that is not an object, or whose colour
         * doesn't resolve, stays 0, which as an ARGB int is fully transparent. Opacity defaults to
         * 1. Returns null when colorStops is null or on an exception; an empty array gives an
         * empty result.
         */
        public int[] getColors() {
            try {
                if (colorStops != null) {
                    int[] colorArray = new int[colorStops.length()];
                    for (int i = 0; i < colorStops.length(); i++) {
                        JSONObject cs = colorStops.optJSONObject(i);
                        if (cs != null) {
                            Integer color = ViewUtils.resolveColor(cs.optString("color"), Double.valueOf(cs.optDouble("opacity", 1)).floatValue());
                            if (color != null) {
                                colorArray[i] = color;
                            }
                        }
                    }
                    return colorArray;
                }
            } catch (Exception e) {
                SdkLog.error("failed to get gradient colors array " + e.getMessage());
            }
            return null;
        }

        public String getType() {
            return type;
        }

        public String getPosition() {
            return position;
        }
    }

    /**
     * Shadow read from JSON only when its "show" flag is true; otherwise the primitive fields keep
     * their Java defaults and opacity and color stay null.
     */
    public static class Shadow {
        public String color;
        public Float opacity;
        public float angle;
        public int radius, distance;

        public Shadow(JSONObject shadow) {
            try {
                if (shadow.optBoolean("show", false)) {
                    this.color = shadow.optString("color");
                    this.angle = Double.valueOf(shadow.optDouble("angle", 90)).floatValue();
                    this.radius = shadow.optInt("radius", 10);
                    // A radius of 0 becomes 1; other values, including the default 10, stay.
                    this.radius = radius != 0 ? radius : 1;
                    this.distance = shadow.optInt("distance", 4);
                    this.opacity = Double.valueOf(shadow.optDouble("opacity", 0.2)).floatValue();
                    // An opacity of exactly 1 becomes 0.99; any other value, including the default
                    // 0.2, is kept.
                    this.opacity = opacity == 1 ? 0.99f : opacity;
                }
            } catch (Exception e) {
                SdkLog.error("" + e.getMessage());
            }
        }

        /**
         * Null opacity, as in a shadow that was not shown, resolves at opacity 1.
         */
        public Integer getResolvedColor() {
            return ViewUtils.resolveColor(color, opacity != null ? opacity : 1);
        }

        // angle is in degrees; 0.017453292519943295 converts it to radians
        public int getOffsetX() {
            // Example: angle 0 and distance 4 give 1 × 4 = 4 before scaling; angle 90 gives a
            // cosine near zero, truncated to 0.
            return ViewUtils.scaleInt(Double.valueOf(Math.cos(angle * 0.017453292519943295) * distance).intValue());
        }

        public int getOffsetY() {
            // With the defaults, angle 90 and distance 4, this gives 4 before scaling, while
            // getOffsetX gives 0.
            return ViewUtils.scaleInt(Double.valueOf(Math.sin(angle * 0.017453292519943295) * distance).intValue());
        }

        public int getBlurRadius() {
            // Unlike the offsets, the blur radius goes through dpToPx rather than scaleInt.
            return (int) ViewUtils.dpToPx(radius);
        }
    }

    public static class CornerRadius {
        public int topLeft;
        public int topRight;
        public int bottomRight;
        public int bottomLeft;

        /**
         * Missing bl, br, tl or tr keys read as 0 before conversion.
         */
        public CornerRadius(JSONObject corners) {
            try {
                bottomLeft = ViewUtils.dpToPx(corners.optInt("bl"));
                bottomRight = ViewUtils.dpToPx(corners.optInt("br"));
                topLeft = ViewUtils.dpToPx(corners.optInt("tl"));
                topRight = ViewUtils.dpToPx(corners.optInt("tr"));

            } catch (Exception e) {
                SdkLog.error("" + e.getMessage());
            }
        }


        /**
         * Eight values as x and y radius pairs, clockwise from the top left: top-left, top-right,
         * bottom-right, bottom-left. Each corner uses the same radius for both axes.
         */
        public float[] toRadiiArray() {
            return new float[]{topLeft, topLeft, topRight, topRight, bottomRight, bottomRight, bottomLeft, bottomLeft};
        }

    }
}
