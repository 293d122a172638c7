/*
 * Parses the response body with Boolean.valueOf: "true" in any case gives TRUE, and any other text
 * or null gives FALSE.
 */
package com.galrevia;

class BooleanReponseConverter implements ReponseConverter<Boolean> {

	@Override
	public Boolean convert(String responseString) throws Exception {
		Boolean result;
		try {
			result = Boolean.valueOf(responseString);
		} catch (Exception e) {
			result = Boolean.FALSE;
		}

		return result;
	}

}
