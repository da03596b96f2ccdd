/*
 * Lists the five tutorial pages in display order, each bundling resource ids for its title,
 * subtitle, message, image, layout and accent color. Every page uses the same
 * alarm_tutorial_fragment layout and differs only in text, image and color. The getters return raw
 * resource ids, which callers resolve themselves. The enum is package-private, so only classes in
 * this package can use it.
 */
package com.dalrenor.ui.dialog;

import com.dalrenor.tata.R;

enum ModelObject {

    /**
     * The ordinal matches the number in each name, 0 to 4. TUTORIAL2 and TUTORIAL3 use the
     * softalarm and hardalarm colors; the others use the primary color.
     */
    TUTORIAL0(R.string.tutorial_title_0, R.string.tutorial_subtitle_0, R.string.tutorial_message_0, R.drawable.tutorial_0_image_bis, R.layout.alarm_tutorial_fragment, R.color.tataColorPrimary),
    TUTORIAL1(R.string.tutorial_title_1, R.string.tutorial_subtitle_1, R.string.tutorial_message_1, R.drawable.tutorial_1_image_bis, R.layout.alarm_tutorial_fragment, R.color.tataColorPrimary),
    TUTORIAL2(R.string.tutorial_title_2, R.string.tutorial_subtitle_2, R.string.tutorial_message_2, R.drawable.tutorial_2_image, R.layout.alarm_tutorial_fragment, R.color.softalarm),
    TUTORIAL3(R.string.tutorial_title_3, R.string.tutorial_subtitle_3, R.string.tutorial_message_3, R.drawable.tutorial_3_image, R.layout.alarm_tutorial_fragment, R.color.hardalarm),
    TUTORIAL4(R.string.tutorial_title_4, R.string.tutorial_subtitle_4, R.string.tutorial_message_4, R.drawable.tutorial_image_4, R.layout.alarm_tutorial_fragment, R.color.tataColorPrimary);

    private final int mTitleResId;
    private final int mSubtitleResId;
    private final int mMessageResId;
    private final int mImageResId;
    private final int mLayoutResId;

    /**
     * Returns a color resource id, not a resolved color value, so it must go through the resources
     * before use.
     */
    public int getColorRes() {
        return mColorResId;
    }

    private final int mColorResId;


    ModelObject(final int mTitleResId, final int mSubtitleResId, final int mMessageResId, final int mImageResId, final int mLayoutResId, final int mColorResId) {
        this.mTitleResId = mTitleResId;
        this.mSubtitleResId = mSubtitleResId;
        this.mMessageResId = mMessageResId;
        this.mImageResId = mImageResId;
        this.mLayoutResId = mLayoutResId;
        this.mColorResId = mColorResId;
    }

    public int getTitleResId() {
        return mTitleResId;
    }


    public int getLayoutResId() {
        return mLayoutResId;
    }

    public int getSubtitleResId() {
        return mSubtitleResId;
    }

    public int getMessageResId() {
        return mMessageResId;
    }

    public int getImageResId() {
        return mImageResId;
    }


}
