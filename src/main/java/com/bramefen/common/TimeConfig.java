/*
 * Spring configuration that publishes a ShopClock bean for the zone named by pharmacy.time-zone,
 * or Asia/Damascus when that property is unset.
 */
package com.bramefen.common;

import java.time.ZoneId;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class TimeConfig {

	@Bean
	public ShopClock clock(@Value("${pharmacy.time-zone:Asia/Damascus}") String timeZone) {
		return new ShopClock(ZoneId.of(timeZone));
	}

}
