/*
 * Classifies an attachment from its MIME content type, and for octet-stream from its file name,
 * into an AttachmentType, then maps each type to a drawable icon. The enum also converts a stored
 * ordinal int back to its constant.
 */
package com.melnofen.community.wcasd;

import java.util.HashMap;
import java.util.Map;

public class AttachType {

    /**
     * contentType must contain "/" or indexing [1] throws; a null contentType throws too.
     * Parameters after the subtype, such as "; charset=utf-8", are ignored.
     */
    public static AttachmentType DetectAttachType(String contentType, String name) {
        AttachmentType type;
        String mimeHalfs[] = contentType.split("/");
        String metaType    = mimeHalfs[0];
        String subtype     = mimeHalfs[1].split(";")[0].trim();
        // Only the top-level type decides image, video and audio; their subtype is ignored.
        if (metaType.equals("image")) {
            type = AttachmentType.IMAGE;
        } else if (metaType.equals("video")) {
            type = AttachmentType.VIDEO;
        } else if (metaType.equals("audio")) {
            type = AttachmentType.AUDIO;
        } else if (metaType.equals("text")) {
            if (subtype.equals("html")) {
                type = AttachmentType.HTML;
            } else {
                type = AttachmentType.TEXT;
            }
        } else if (metaType.equals("application")) {
            // Matches "zip" exactly or any subtype containing "tar", such as "x-tar" or "x-gtar".
            if (subtype.equals("zip") || subtype.contains("tar")) {
                type = AttachmentType.ZIP;
            } else if (subtype.equals("pdf")) {
                type = AttachmentType.PDF;
            } else if (subtype.contains("presentation") || subtype.contains("powerpoint")) {
                type = AttachmentType.PRESENTATION;
            }  else if(subtype.contains("octet-stream") && (name != null && name.endsWith(".rar"))){
                type = AttachmentType.ZIP;
            } else {
                type = AttachmentType.NONE;
            }
        } else {
            type = AttachmentType.NONE;
        }
        return type;
    }

    public static int ResourceForAttachType(AttachmentType t) {
        // Types without a case of their own (NONE, TEXT, HTML, SURVEY, IMAGE) keep the generic
        // document icon.
        int icon = R.drawable.document_text;
        switch (t) {

            case PRESENTATION:
                icon = R.drawable.presentation;
                break;

            case ZIP:
                icon = R.drawable.zip;
                break;

            case PDF:
                icon = R.drawable.p_d_f;
                break;

            case VIDEO:
                icon = R.drawable.video;
                break;

            case AUDIO:
                icon = R.drawable.audio;
                break;

            case LINK:
                icon = R.drawable.link;
                break;

            default:
                break;
        }
        return icon;
    }

    public enum AttachmentType {
        NONE,
        TEXT,
        HTML,
        PRESENTATION,
        ZIP,
        PDF,
        LINK,
        AUDIO,
        VIDEO,
        SURVEY,
        IMAGE;

        /**
         * Keys are boxed ordinals, so the mapping follows declaration order; reordering the
         * constants changes what a stored int means.
         */
        private static Map map = new HashMap();

        static {
            for (AttachmentType type : AttachmentType.values()) {
                map.put(type.ordinal(), type);
            }
        }

        static AttachmentType IntToAttachType (int i){
            // Any int outside 0 to 10 finds no entry and returns null.
            return (AttachmentType) map.get(i);
        }
    }
}
