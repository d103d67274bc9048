package com.cyteto.v20.util.textsearch;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.gui.velocity.util.VelocityUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;

/**
 * Computes the replacement of each match with a Velocity template. The template sees the whole
 * match as $match and the groups as $groups ($groups.get(0) is the whole match, $groups.get(1)
 * the first group; a group that took no part is null).
 */
public class VelocityReplacer implements RegexUtils.Replacer {

    private final Application application;

    private final String velocity;


    public VelocityReplacer( Application application, String velocity ) {
        this.application = application;
        this.velocity = velocity;
    }


    @Override
    public String replace( Matcher matcher ) {
        List<String> groups = new ArrayList<>();
        for ( int g = 0; g <= matcher.groupCount(); g++ ) {
            groups.add( matcher.group( g ) );
        }
        Map<String, Object> data = new HashMap<>();
        data.put( "match", matcher.group() );
        data.put( "groups", groups );
        return VelocityUtils.mergeString( application, velocity, data );
    }

}
