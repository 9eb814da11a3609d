/*
 * Converts a Baidu coordinate to WGS-84 and back with the Baidu SDK converter. The converted value
 * must differ from the input, and the round trip must come within 1e-4 degrees of it.
 */
package solrivio.demo;

import static org.junit.Assert.*;

import com.baidu.mapapi.utils.CoordinateConvert;
import com.baidu.platform.comapi.basestruct.GeoPoint;

import org.junit.Test;

public class CoordinateConvertUtilTest {

	@Test
	public void baiduToWgsConvertsBackNearTheInput() {
		double lat = 39.915, lon = 116.404;
		double[] wgs = CoordinateConvertUtil.baiduToWgs(lat, lon);
		assertTrue(Math.abs(wgs[0] - lat) > 1e-3);
		// GeoPoint takes microdegrees, so the degrees are multiplied by 1E6 and truncated to int.
		GeoPoint back = CoordinateConvert.fromWgs84ToBaidu(new GeoPoint((int) (wgs[0] * 1E6), (int) (wgs[1] * 1E6)));
		assertEquals(lat, back.getLatitudeE6() / 1E6, 1e-4);
		assertEquals(lon, back.getLongitudeE6() / 1E6, 1e-4);
	}
}
