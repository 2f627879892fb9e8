package valnonix.apps.libcommon.pinlock.internal.enums;

/**
 * The keys of the PIN pad: the digits carry their own value, the clear key a value outside 0..9.
 */
public enum KeyboardButton {

    BUTTON_0(0),
    BUTTON_1(1),
    BUTTON_2(2),
    BUTTON_3(3),
    BUTTON_4(4),
    BUTTON_5(5),
    BUTTON_6(6),
    BUTTON_7(7),
    BUTTON_8(8),
    BUTTON_9(9),
    /**
     * -1 marks the clear key; check for it before using getValue() as a digit.
     */
    BUTTON_CLEAR(-1);

    private final int value;

    KeyboardButton(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
