/*
 * Builds the QR code an authenticator app scans to enroll a TOTP secret, and returns it as PNG
 * bytes or as a data URI. The Builder fixes the parameters encoded in the code. Each output method
 * generates the image anew from the stored QrData.
 */
package com.cyteto.v20.totp;

import dev.samstevens.totp.code.HashingAlgorithm;
import dev.samstevens.totp.exceptions.QrGenerationException;
import dev.samstevens.totp.qr.QrData;
import dev.samstevens.totp.qr.QrGenerator;
import dev.samstevens.totp.qr.ZxingPngQrGenerator;
import dev.samstevens.totp.util.Utils;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

public class TotpQrCode {

    private final QrData data;


    private TotpQrCode( QrData data ) {
        this.data = data;
    }


    /**
     * Returns null when QR generation fails.
     */
    public byte[] imageData() {
        byte[] result = null;
        try {
            QrGenerator generator = new ZxingPngQrGenerator();
            result = generator.generate(data);
        } catch ( QrGenerationException ex ) {
            // ignore
        }
        return result;
    }


    /**
     * Same image as imageData, wrapped as a data URI with the generator's MIME type so it can be
     * embedded directly in a page; null when generation fails.
     */
    public String dataUri() {
        String result = null;
        try {
            QrGenerator generator = new ZxingPngQrGenerator();
            byte[] imageData = generator.generate( data );
            String mimeType = generator.getImageMimeType();
            result = Utils.getDataUriForImage(imageData, mimeType);
        } catch ( QrGenerationException ex ) {
            // ignore
        }
        return result;
    }


    public File pngFile() throws IOException {
        return null;
    }


    public void pngFile( File destination ) throws IOException {
        Files.write(destination.toPath(), imageData());
    }


    public static final class Builder {

        private final String secret;
        private final String appName;
        /**
         * Account label shown in the authenticator app unless label is called.
         */
        private String label = "example@example.com";

        public Builder( TotpSecret secret, String appName ) {
            this.secret = secret.secret;
            this.appName = appName;
        }

        public Builder label( String label ) {
            this.label = label;
            return this;
        }

        public TotpQrCode build() {
            // The app computes codes from these settings (SHA-1, six digits, a new code every
            // thirty seconds), so they have to agree with what TotpSecret.verify accepts.
            QrData data = new QrData.Builder()
                .label( label )
                .secret( secret )
                .issuer( appName )
                .algorithm( HashingAlgorithm.SHA1 )
                .digits( 6 )
                .period( 30 )
                .build();

            return new TotpQrCode( data );
        }
    }

}
