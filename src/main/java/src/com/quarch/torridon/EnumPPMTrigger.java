package src.com.quarch.torridon;

/** how a PPM decides that a trigger occurred */
public enum EnumPPMTrigger {
    MANUAL,
    POWER,
    PATTERN,
    EXTERNAL,
    THRESHOLD
}
