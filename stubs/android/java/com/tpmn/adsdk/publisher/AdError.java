// Stand-in for the TPMN ad SDK (com.tpmn.adsdk.publisher.AdError): the error an ad failure would carry (never sent here).
package com.tpmn.adsdk.publisher;

public class AdError {
}
