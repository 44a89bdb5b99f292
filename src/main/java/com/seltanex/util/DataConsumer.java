package com.seltanex.util;

/** Takes the data of one carrier channel. */
public interface DataConsumer
{
}
