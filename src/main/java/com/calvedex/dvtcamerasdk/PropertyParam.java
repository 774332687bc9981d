package com.calvedex.dvtcamerasdk;

/**
 * 属性参数, returned by DVTCamPropGet. Nothing reads its members yet.
 */
public class PropertyParam {
}
