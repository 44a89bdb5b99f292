package com.seltanex.events;

/**
 * The sign's source daemon of the second generation, the type the older OperatingEnvironment
 * returns it as. Desktop programs have none and return null; code on the sign reaches its
 * sources through render.LocalSourceProvider.
 */
public class SourceDaemon2
{
}
