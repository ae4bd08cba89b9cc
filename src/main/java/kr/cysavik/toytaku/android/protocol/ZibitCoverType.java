/*
 * Defines the integer cover-photo icon type codes and maps each code to a drawable resource id,
 * giving 0 for none or for any unknown code.
 */
package kr.cysavik.toytaku.android.protocol;

import kr.cysavik.toytaku.android.R;

public class ZibitCoverType {

    public static final int ITEM_COVER_PHOTO_ICON_TYPE_NONE = 0;
    public static final int ITEM_COVER_PHOTO_ICON_TYPE_LIKE = 1;
    public static final int ITEM_COVER_PHOTO_ICON_TYPE_COMMENT = 2;
    public static final int ITEM_COVER_PHOTO_ICON_TYPE_NEW = 3;
    public static final int ITEM_COVER_PHOTO_ICON_TYPE_INFO = 4;
    public static final int ITEM_COVER_PHOTO_ICON_TYPE_PHOTO = 5;
    public static final int ITEM_COVER_PHOTO_ICON_TYPE_ZIBIT_PICK = 6;
    public static final int ITEM_COVER_PHOTO_ICON_TYPE_OLD = 7;
    
    /**
     * Codes 1 to 7 each pick one drawable. 0, negative codes and codes above 7 fall through to 0.
     * For example, 6 returns R.drawable.mark_king and 9 returns 0, so callers need to check for 0
     * before they use the result as a drawable.
     */
    public static int getResourceIDForCoverType(int coverType) {
        int resourceId = 0;

        switch (coverType) {
        case ITEM_COVER_PHOTO_ICON_TYPE_LIKE:
            resourceId = R.drawable.mark_pop;
            break;
        case ITEM_COVER_PHOTO_ICON_TYPE_COMMENT:
            resourceId = R.drawable.main_icon_reply;
            break;
        case ITEM_COVER_PHOTO_ICON_TYPE_NEW:
            resourceId = R.drawable.mark_new;
            break;
        case ITEM_COVER_PHOTO_ICON_TYPE_INFO:
            resourceId = R.drawable.main_icon_info;
            break;
        case ITEM_COVER_PHOTO_ICON_TYPE_PHOTO:
            resourceId = R.drawable.main_icon_photo;
            break;
        case ITEM_COVER_PHOTO_ICON_TYPE_ZIBIT_PICK:
            resourceId = R.drawable.mark_king;
            break;
        case ITEM_COVER_PHOTO_ICON_TYPE_OLD:
            resourceId = R.drawable.main_icon_old;
            break;
        // NONE shares the default branch, so it gives the same 0 as an unknown code.
        case ITEM_COVER_PHOTO_ICON_TYPE_NONE:
        default:
            resourceId = 0;
            break;
        }
        return resourceId;
    }
    
}
