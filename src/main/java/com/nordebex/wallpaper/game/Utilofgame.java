/*
 * Scores a picture grid by counting how many tiles sit in their expected place, and formats that
 * count with the degree label loaded from resources.
 */
package com.nordebex.wallpaper.game;

import android.content.Context;
import android.widget.ImageView;

import com.nordebex.wallpaper.R;

public class Utilofgame {

    private Context mContext;
    private String degreeString;
    private String expectedIds;
    private String actualIds;
    private String[] expectedIdArray;
    private String[] actualIdArray;

    public Utilofgame(Context mContext) {
        super();
        this.mContext = mContext;
        degreeString = mContext.getResources()
                .getString(R.string.degree);
    }

    /**
     * Reads tile ids row by row and builds the expected sequence i + j*NUM, padding ids below 10
     * to two digits. It then compares both lists position by position. For NUM = 3 and NUM1 = 3
     * the expected order is 01,04,07,02,05,08,03,06,09, and five matches return the label followed
     * by 5/9.
     */
    public String mess(ImageView[][] mImages, final int NUM, final int NUM1) {

        actualIds = null;
        expectedIds = null;
        int showmess;

        for (int i = 0; i < mImages.length; i++) {
            for (int j = 0; j < mImages[i].length; j++) {

                if (mImages[i][j].getId() < 10) {
                    actualIds = actualIds + "0" + mImages[i][j].getId() + ",";
                } else {
                    actualIds = actualIds + mImages[i][j].getId() + ",";
                }
            }
        }

        for (int i = 1; i <= NUM1; i++) {
            for (int j = 0; j < NUM; j++) {
                int mun = i + j * NUM;
                if (mun < 10) {
                    expectedIds = expectedIds + "0" + mun + ",";
                } else {
                    expectedIds = expectedIds + mun + ",";
                }
            }
        }

        int n = 0;
        actualIdArray = actualIds.split(",");
        expectedIdArray = expectedIds.split(",");
        // The loop runs over the actual list, so mImages must hold no more tiles than NUM * NUM1.
        for (int i = 0; i < actualIdArray.length; i++) {
            if (expectedIdArray[i].equals(actualIdArray[i])) {
                n++;
            }
        }
        showmess = 0 + n;
        return degreeString + showmess + "/" + (NUM * NUM1);
    }

}
