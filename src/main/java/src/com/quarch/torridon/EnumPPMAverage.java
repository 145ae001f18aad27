package src.com.quarch.torridon;

/** the averaging values of a PPM; toString() is the text the device takes and answers */
public enum EnumPPMAverage {
    AVE_0("0"), AVE_2("2"), AVE_4("4"), AVE_8("8"), AVE_16("16"), AVE_32("32"), AVE_64("64"), AVE_128("128"),
    AVE_256("256"), AVE_512("512"), AVE_1K("1K"), AVE_2K("2K"), AVE_4K("4K"), AVE_8K("8K"), AVE_16K("16K"), AVE_32K("32K");

    private final String deviceText;

    EnumPPMAverage(String deviceText) {
        this.deviceText = deviceText;
    }

    @Override
    public String toString() {
        return deviceText;
    }
}
