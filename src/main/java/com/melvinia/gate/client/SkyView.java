/*
 * Builds a camera basis (forward, right, up) from yaw and pitch in degrees and tests whether a
 * sphere, given relative to the camera, lies at least partly inside a view pyramid whose
 * half-angle tangents are tanX and tanY. There is no near or far plane, only a check that the
 * sphere is not wholly behind.
 */
package com.melvinia.gate.client;

final class SkyView {
	private final float fx, fy, fz, rx, ry, rz, ux, uy, uz, tanX, tanY, invX, invY;

	SkyView(double yawDeg, double pitchDeg, float tanX, float tanY) {
		double yaw = Math.toRadians(yawDeg);
		double pitch = Math.toRadians(pitchDeg);
		float sy = (float)Math.sin(yaw);
		float cy = (float)Math.cos(yaw);
		float sp = (float)Math.sin(pitch);
		float cp = (float)Math.cos(pitch);

		fx = -sy * cp;
		fy = -sp;
		fz = cy * cp;
		rx = -cy;
		ry = 0.0F;
		rz = -sy;
		ux = -sy * sp;
		uy = cp;
		uz = cy * sp;

		this.tanX = tanX;
		this.tanY = tanY;
		this.invX = 1.0F / (float)Math.sqrt(1.0F + tanX * tanX);
		this.invY = 1.0F / (float)Math.sqrt(1.0F + tanY * tanY);
	}

	boolean sees(float x, float y, float z, float rad) {
		float f = x * fx + y * fy + z * fz;
		if (f < -rad) return false;
		float r = x * rx + y * ry + z * rz;
		float u = x * ux + y * uy + z * uz;
		// Each side plane normal is tanX·forward ± right; forward and right are orthonormal, so
		// multiplying by invX = 1/√(1+tanX²) turns the dot product into a true signed distance
		// that can be compared with the radius.
		if ((tanX * f - r) * invX < -rad) return false;
		if ((tanX * f + r) * invX < -rad) return false;
		if ((tanY * f - u) * invY < -rad) return false;
		return (tanY * f + u) * invY >= -rad;
	}
}
