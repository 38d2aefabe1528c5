/*
 * Fluent wrapper whose methods each return this for chaining. The resulting Transformation is what
 * Picasso applies to each loaded bitmap before it is shown.
 */
package com.elrifen.app.view.roundedimageview;

import com.squareup.picasso.Transformation;

/**
 * Builds a Picasso Transformation with rounded corners or an oval shape; it passes each setting
 * to the makeramen RoundedTransformationBuilder (com.makeramen:roundedimageview).
 */
public class RoundedTransformationBuilder {

    /**
     * One library builder per wrapper. Every setting made through this wrapper is held there until
     * build is called.
     */
    private com.makeramen.roundedimageview.RoundedTransformationBuilder builder =
            new com.makeramen.roundedimageview.RoundedTransformationBuilder();

    public RoundedTransformationBuilder cornerRadiusDp(float radius) {
        builder.cornerRadiusDp(radius);
        return this;
    }

    /**
     * corner: 0 top-left, 1 top-right, 2 bottom-right, 3 bottom-left; radius in pixels.
     */
    public RoundedTransformationBuilder cornerRadius(int corner, float radius) {
        builder.cornerRadius(corner, radius);
        return this;
    }

    public RoundedTransformationBuilder oval(boolean oval) {
        builder.oval(oval);
        return this;
    }

    public Transformation build() {
        return builder.build();
    }
}
