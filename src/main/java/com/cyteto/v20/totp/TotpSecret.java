/*
 * Wraps a TOTP shared secret that is taken from a user, given as a string or freshly generated,
 * and checks one-time codes against it using the current system time.
 */
package com.cyteto.v20.totp;

import com.cyteto.v20.access.User;

import dev.samstevens.totp.code.CodeGenerator;
import dev.samstevens.totp.code.CodeVerifier;
import dev.samstevens.totp.code.DefaultCodeGenerator;
import dev.samstevens.totp.code.DefaultCodeVerifier;
import dev.samstevens.totp.secret.DefaultSecretGenerator;
import dev.samstevens.totp.time.SystemTimeProvider;
import dev.samstevens.totp.time.TimeProvider;

public class TotpSecret {

    public final String secret;


    private TotpSecret( String secret ) {
        this.secret = secret;
    }


    public static TotpSecret of( User user ) {
        return of(user.getTotpSecret());
    }


    public static TotpSecret of( String secret ) {
        return new TotpSecret( secret );
    }


    public static TotpSecret generate() {
        return generate(32);
    }


    /**
     * keyLength is passed to the library's secret generator; the no-argument generate uses 32.
     */
    public static TotpSecret generate( int keyLength ) {

        // secret generator for the given key length
        DefaultSecretGenerator generator = new DefaultSecretGenerator(keyLength);

        String secret = generator.generate();

        return new TotpSecret(secret);
    }


    /**
     * Returns false for a null code. Otherwise it removes all whitespace first, so "123 456" is
     * checked as "123456", then asks the verifier whether the code is valid for this secret at the
     * current time.
     */
    public boolean verify( String code ) {

        if (code == null) return false;

        TimeProvider timeProvider = new SystemTimeProvider();
        CodeGenerator codeGenerator = new DefaultCodeGenerator();
        CodeVerifier verifier = new DefaultCodeVerifier( codeGenerator, timeProvider );

        code = code.replaceAll("\\s", "");
        return verifier.isValidCode( secret, code );
    }


    private static void log( String line ) {
    }

}
