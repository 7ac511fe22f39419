/*
 * Builds an HTML page that shows one locally stored page image for offline reading. It derives a
 * horizontal or vertical offset from the image and device aspect ratios and halves every size. The
 * page's CSS sizes the body and two half-width columns, and its script makes the .marker rule
 * visible once the image loads.
 */
package io.valralor.android.utils;

import android.util.Log;

public class HTMLGeneratorForOfflineMode {


    private static final String TAG = "HTMLGenerator";


    public static String generateUrl(String imgPath, int imgWidth, int imgHeight, int devWidth, int devHeight, int color) {

        int xOfset = 0;
        int yOfset = 0;

        // With a zero device width or height both offsets stay 0. Portrait example: a 1000x1500
        // image on a 1080x1920 device gives ratios 0.667 and 0.5625 and deviceToImgRatio 0.84375,
        // so newHeight is 1265.6 and yOfset is round(117.19 + 0.5) = 118.
        if (devWidth!=0 && devHeight!=0){
            float imageRatio = (float) imgWidth / (float) imgHeight;
            float deviceRatio = (float) devWidth / (float) devHeight;

            float deviceToImgRatio = deviceRatio / imageRatio;
            float maxRatio = 1.8f;

            float newWidth = (float) imgWidth * deviceToImgRatio;

            float newHeight = newWidth;

            // Caps the widened image at 1.8 times its width. Landscape example with the same image
            // on 1920x1080: ratio 2.667 gives 2666.7, capped to 1800, so xOfset = round(400 + 0.5)
            // = 401.
            if (newWidth > (float) imgWidth * maxRatio) {
                newWidth = (float) imgWidth * maxRatio;
            }

            if (imageRatio < deviceRatio) {
                xOfset = Math.round(((newWidth - (float) imgWidth) / 2.0f) + 0.5f);
            }

            if (imageRatio > deviceRatio) {
                newHeight = deviceToImgRatio * (float) imgHeight;
                yOfset = Math.round((-((newHeight - (float) imgHeight) / 2.0f)) + 0.5f);
            }
        }

        String imgUrl = "file://" + imgPath;

        Log.d(TAG, "generateUrl: imgPath = "+imgUrl);
        String pc = "c";

        // Integer division runs before Math.round, so odd values truncate: 1001 becomes 500, and
        // xOfset 401 gives leftM 200.
        int width = Math.round(imgWidth / 2);
        int height = Math.round(imgHeight / 2);
        int leftM = Math.round(xOfset / 2);
        int topM = Math.round(yOfset / 2);




        // The viewport width adds the left margin on both sides, e.g. 500 + 200 + 200 = 900 in the
        // landscape example.
        int dimension = width + leftM + leftM;
        int cWidth = Math.round(width / 2);
        int cHeight = height;

        // The mask keeps only the RGB bytes, so a color of 0xFF336699 is written as #336699; the
        // top offset applies only in portrait orientation.
        String styles = "<style>body{width:" + dimension + "px;margin:0;padding:0;background-color:" + String.format("#%06X", 0xFFFFFF & color) + ";}#page{position:absolute;left:" + leftM + "px}@media screen and (orientation : portrait){ #page{top:" + topM + "px} }.pageImg{position:absolute;left:0;top:0;width:" + width + "px;height:" + height + "px;}.marker{position:absolute;visibility:hidden;}.marker-background-visible{background:rgba(226,226,226,0.3);}.markerImg {position:absolute;}.markerOverlay {position:absolute;}" +
                "#" + pc + "1{position:absolute;top:" + 0 + "px;left:0;width:" + cWidth + "px;height:" + cHeight + "px;}#" + pc + "2{position:absolute;top:" + 0 + "px;left:" + cWidth + ";width:" + cWidth + "px;height:" + cHeight + "px;} </style>";


        String meta = "<meta name=\"viewport\" content=\"width=" + dimension + "\" />";

        String html = "<html><head>" + meta + styles + "</head><body>" +
                "<div id='page'>" +               //image fixture
                "<img src=\"" + imgUrl + "\" class=\"pageImg\" onload=\"thumbLoaded();\"/>" +

                "<script>" +
                              "function thumbLoaded() {" +
                                    "   var ss = document.styleSheets;" +
                                    "   for (var i=0; i<ss.length; i++) {" +
                                    "       var rules = ss[i].cssRules || ss[i].rules;" +
                                    "       for (var j=0; j<rules.length; j++) {" +
                                    "           if (rules[j].selectorText === \".marker\") {" +
                                    "               rules[j].style.visibility = \"visible\";" +
                                    "           }" +
                                    "       }" +
                                    "   }" +
                            "};" +
                "</script>" +
                "</div>"  +
                "</body></html>";
        return html;
    }
}
