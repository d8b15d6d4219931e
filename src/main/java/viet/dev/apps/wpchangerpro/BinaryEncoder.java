package viet.dev.apps.wpchangerpro;

public abstract class BinaryEncoder {
    /**
     * One encoder, built when the class loads, is shared by every encode call.
     */
    public static final ProtoEncoder encoder = ProtoEncoder.builder().configureWith(ProtoEncoderConfig.CONFIG).build();

    public static byte[] encode(Object obj){
        return encoder.encode(obj);
    }

    public abstract Codec getCodec();
}
