package com.lanteza.wms.sip;

public class SIPResponseMessages
{
}
