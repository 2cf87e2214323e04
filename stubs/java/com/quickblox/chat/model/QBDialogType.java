// Stand-in for the QuickBlox SDK: dialog types with their backend codes.
package com.quickblox.chat.model;

public enum QBDialogType {
    GROUP(2), PRIVATE(3);

    private final int code;

    QBDialogType(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    public static QBDialogType parseByCode(int code) {
        for (QBDialogType t : values()) {
            if (t.code == code) {
                return t;
            }
        }
        return null;
    }
}
