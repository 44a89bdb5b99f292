package com.seltanex.util;

/** The unit refused or failed an action it was asked to do. */
public class ActionFailedException extends Exception
{
}
