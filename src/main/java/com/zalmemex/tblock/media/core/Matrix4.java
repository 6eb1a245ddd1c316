/*
 * Holds a 4x4 float transform in a 16-element array laid out column by column, with translation in
 * elements 12 to 14, and composes OpenGL-style scale, rotate, translate, orthographic and
 * perspective transforms onto it. Each composing call multiplies the current matrix on the right
 * by the new transform, so calls apply in the order a GL matrix stack would. toFloatBuffer copies
 * the result into a reusable direct, native-order buffer suitable for passing to GL.
 */
package com.zalmemex.tblock.media.core;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

public class Matrix4 {
	/**
	 * Starts as all zeros, not identity, so loadIdentity must be called before composing any
	 * transform.
	 */
	private float[] matrix = new float[16];
	/**
	 * Shared by every toFloatBuffer call, so each call overwrites the previous contents.
	 */
	private FloatBuffer matrixBuffer = ByteBuffer.allocateDirect(4 * 16)
			.order(ByteOrder.nativeOrder()).asFloatBuffer();

	private float[] identity() {
		float[] identity = new float[16];
		for (int i = 0; i < 16; i++) {
			identity[i] = 0;
		}

		identity[0] = 1;
		identity[5] = 1;
		identity[10] = 1;
		identity[15] = 1;

		return identity;
	}

	/**
	 * Scales the first three columns, which is the same as multiplying on the right by diag(x, y,
	 * z, 1).
	 */
	public void scale(float x, float y, float z) {
		matrix[0] *= x;
		matrix[1] *= x;
		matrix[2] *= x;
		matrix[3] *= x;

		matrix[4] *= y;
		matrix[5] *= y;
		matrix[6] *= y;
		matrix[7] *= y;

		matrix[8] *= z;
		matrix[9] *= z;
		matrix[10] *= z;
		matrix[11] *= z;
	}

	/**
	 * Angle is in degrees; the axis is normalized first, and a zero-length axis leaves the matrix
	 * unchanged.
	 */
	public void rotate(float angle, float x, float y, float z) {
		float d = (float) Math.sqrt(x * x + y * y + z * z);
		double radians = angle * Math.PI / 180.0;
		float sinA = (float) Math.sin(radians);
		float cosA = (float) Math.cos(radians);
		if (d > 0) {
			float[] r = new float[16];

			float x2 = x / d;
			float y2 = y / d;
			float z2 = z / d;
			// Example: rotate(90, 0, 0, 1) gives r[0] = r[5] = 0, r[1] = -1 and r[4] = 1.
			r[0] = x2 * x2 * (1 - cosA) + cosA;
			r[1] = x2 * y2 * (1 - cosA) - z2 * sinA;
			r[2] = x2 * z2 * (1 - cosA) + y2 * sinA;
			r[3] = 0;
			r[4] = y2 * x2 * (1 - cosA) + z2 * sinA;
			r[5] = y2 * y2 * (1 - cosA) + cosA;
			r[6] = y2 * z2 * (1 - cosA) - x2 * sinA;
			r[7] = 0;
			r[8] = x2 * z2 * (1 - cosA) - y2 * sinA;
			r[9] = y2 * z2 * (1 - cosA) + x2 * sinA;
			r[10] = z2 * z2 * (1 - cosA) + cosA;
			r[11] = 0;
			r[12] = 0;
			r[13] = 0;
			r[14] = 0;
			r[15] = 1;

			multiply(r, matrix);
		}
	}

	public void ortho(float left, float right, float bottom, float top,
			float near, float far) {
		// ty holds the x translation and goes to element 12; tx holds the y translation and goes
		// to element 13. Example: ortho(0, 2, 0, 2, -1, 1) gives a = 1, ty = -1, b = 1, tx = -1, c
		// = -1, tz = 0.
		float a = 2 / (right - left);
		float ty = -(right + left) / (right - left);
		float b = 2 / (top - bottom);
		float tx = -(top + bottom) / (top - bottom);
		float c = -2 / (far - near);
		float tz = -(far + near) / (far - near);

		float[] identity = identity();

		// A zero-width range leaves the matrix unchanged; the divisions above have already
		// produced infinities, but they are not used.
		if (right - left == 0 || top - bottom == 0 || far - near == 0) {
			return;
		}

		identity[0] = a;
		identity[12] = ty;
		identity[5] = b;
		identity[13] = tx;
		identity[10] = c;
		identity[14] = tz;

		multiply(identity, matrix);
	}

	/**
	 * Element r*4+c of the product is the sum over k of lhs[r*4+k] * rhs[k*4+c]; with column-major
	 * storage this equals rhs times lhs, so passing the new transform as lhs applies it after the
	 * current matrix.
	 */
	public void multiply(float[] lhs, float[] rhs) {
		float[] product = new float[16];

		for (int row = 0; row < 4; row++) {
			int rowOffset = row * 4;
			product[rowOffset + 0] = lhs[rowOffset + 0] * rhs[0]
					+ lhs[rowOffset + 1] * rhs[4] + lhs[rowOffset + 2]
					* rhs[8] + lhs[rowOffset + 3] * rhs[12];
			product[rowOffset + 1] = lhs[rowOffset + 0] * rhs[1]
					+ lhs[rowOffset + 1] * rhs[5] + lhs[rowOffset + 2]
					* rhs[9] + lhs[rowOffset + 3] * rhs[13];
			product[rowOffset + 2] = lhs[rowOffset + 0] * rhs[2]
					+ lhs[rowOffset + 1] * rhs[6] + lhs[rowOffset + 2]
					* rhs[10] + lhs[rowOffset + 3] * rhs[14];
			product[rowOffset + 3] = lhs[rowOffset + 0] * rhs[3]
					+ lhs[rowOffset + 1] * rhs[7] + lhs[rowOffset + 2]
					* rhs[11] + lhs[rowOffset + 3] * rhs[15];
		}

		// The matrix field is replaced with a new array, so an array obtained earlier from
		// getMatrix no longer tracks later changes.
		this.matrix = product;
	}

	/**
	 * Returns the live internal array, which later multiply calls replace.
	 */
	public float[] getMatrix() {
		return this.matrix;
	}

	public void loadIdentity() {
		for (int i = 0; i < 16; i++) {
			matrix[i] = 0;
		}

		matrix[0] = 1;
		matrix[5] = 1;
		matrix[10] = 1;
		matrix[15] = 1;
	}

	/**
	 * Adds x, y and z times the first three columns into the last column, the same as multiplying
	 * on the right by a translation.
	 */
	public void translate(float x, float y, float z) {
		matrix[12] += (matrix[0] * x + matrix[4] * y + matrix[8] * z);
		matrix[13] += (matrix[1] * x + matrix[5] * y + matrix[9] * z);
		matrix[14] += (matrix[2] * x + matrix[6] * y + matrix[10] * z);
		matrix[15] += (matrix[3] * x + matrix[7] * y + matrix[11] * z);
	}

	public void setPerspective(float fovy, float aspect, float near, float far) {
		// fovy is in degrees and top is near * tan(fovy / 2), e.g. fovy 90 and near 1 give top 1,
		// and aspect 1.5 gives right 1.5.
		float top = near * (float) Math.tan(fovy / 360.0 * Math.PI);
		float bottom = -top;
		float left = bottom * aspect;
		float right = top * aspect;
		frustum(left, right, bottom, top, near, far);
	}

	public void frustum(float left, float right, float bottom, float top,
			float near, float far) {
		// Invalid bounds return silently and leave the matrix unchanged, so near and far must both
		// be positive with far above near.
		if (near <= 0 || far <= 0 || right - left <= 0 || top - bottom <= 0
				|| far - near <= 0) {
			return;
		}

		float[] m = new float[16];
		// Builds the standard perspective frustum, with m[11] = -1 and m[15] = 0 to carry depth
		// into w.
		m[0] = 2f * near / (right - left);
		m[3] = 0f;
		m[2] = 0f;
		m[1] = 0f;
		m[5] = 2f * near / (top - bottom);
		m[7] = 0f;
		m[6] = 0f;
		m[4] = 0f;
		m[8] = (right + left) / (right - left);
		m[9] = (top + bottom) / (top - bottom);
		m[10] = -(far + near) / (far - near);
		m[11] = -1f;
		m[14] = -2f * far * near / (far - near);
		m[15] = 0f;
		m[13] = 0f;
		m[12] = 0f;

		multiply(m, matrix);
	}

	/**
	 * The position is reset to 0 after put so readers start at the first element; calling it
	 * through Buffer avoids relying on FloatBuffer's own position override.
	 */
	public FloatBuffer toFloatBuffer() {
		((Buffer) matrixBuffer.put(matrix)).position(0);
		return matrixBuffer;
	}
}
