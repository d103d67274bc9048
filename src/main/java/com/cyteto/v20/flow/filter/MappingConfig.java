package com.cyteto.v20.flow.filter;

import com.cyteto.v20.document.Value;

import java.util.Map;

/**
 * Settings of a {@link MappingFilter}: the field whose value is mapped, the mapping, the value
 * for values without mapping (null keeps them), and whether the keys are regular expressions.
 */
public class MappingConfig {

    public String field;
    public Map<Value, Value> mapping;
    public Value defaultValue;
    public boolean regex;

}
