/*
 * Collects the generated R.styleable arrays of the app's custom views. The index order in each
 * array follows the attrs declaration, so code that reads them must use matching indices.
 */
package com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot;

/**
 * Attribute arrays of the app's own views, as declared with declare-styleable in res/values/attrs.xml.
 */
final class StyleableIds {
    static final class Attributes {
        /** aspect, reference, widthRatio, heightRatio, in the index order AspectRatioImageView reads. */
        static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;
    }
}
