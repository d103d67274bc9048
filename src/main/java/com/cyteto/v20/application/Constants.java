package com.cyteto.v20.application;

/**
 * Constants shared by the application classes.
 */
public interface Constants
{
}
