/*
 * MediaFile subtype with no added members, used for operators' media lists.
 */
package com.selleto.stripecubeui.webapp.bo;

public class CustomMediaFile extends com.selleto.stripecubeui.webapp.bo.MediaFile {

}
