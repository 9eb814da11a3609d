/*
 * Approximates the inverse of the map library's WGS84-to-Baidu conversion for one point.
 */
package solrivio.demo;

import com.baidu.mapapi.utils.CoordinateConvert;
import com.baidu.platform.comapi.basestruct.GeoPoint;

public class CoordinateConvertUtil {
	//传入百度地图坐标系坐标，返回近似的真实(WGS84)坐标
	//注意返回的数组里，[0]：纬度(lat)，[1]：经度(lon)
	public static double[] baiduToWgs(double lat, double lon) {
		GeoPoint sourceLatLng = new GeoPoint((int) (lat * 1E6),
				(int) (lon * 1E6));
		GeoPoint desLatLng = CoordinateConvert.fromWgs84ToBaidu(sourceLatLng);
		double bd_lat = desLatLng.getLatitudeE6() * 1.0 / 1000000;
		double bd_lon = desLatLng.getLongitudeE6() * 1.0 / 1000000;
		double[] des = new double[] { bd_lat, bd_lon };
		// Converts the input forward, then subtracts that shift from it: a forward shift of +0.006
		// latitude returns lat − 0.006, assuming the offset barely changes nearby.
		double d_lat = des[0] - lat;
		double d_lon = des[1] - lon;
		des[0] = lat - d_lat;
		des[1] = lon - d_lon;
		return des;
	}
}
