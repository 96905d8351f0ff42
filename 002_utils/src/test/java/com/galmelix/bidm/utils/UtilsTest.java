/*
 * Expects Utils to list all user metadata tags, and the basic ones, in UserMeta's declaration
 * order.
 */
package com.galmelix.bidm.utils;

import static org.assertj.core.api.Assertions.assertThat;

import org.junit.jupiter.api.Test;

class UtilsTest {

	@Test
	void userMetaTags() {
		assertThat(Utils.getAllUserMetaTags()).containsExactly("code", "name", "email");
		assertThat(Utils.getBasicUserMetaTags()).containsExactly("code", "name");
	}
}
