package id.norlavan.kacapisuling;

final class Styleables {

    static final class Arrays {

        /**
         * Index 0 adjust, 1 heightRatio, 2 targetView, 3 widthRatio (res/values/attrs.xml).
         */
        static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;
    }
}
