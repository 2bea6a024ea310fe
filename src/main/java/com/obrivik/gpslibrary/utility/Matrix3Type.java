/*
 * A 3x3 matrix of doubles stored as cells[row][column], where the constructor allocates the array
 * and sets it to identity. multiply and transformVector read cells through getCell and build new
 * values, and multiply returns a fresh matrix. toBytes and fromBytes convert the nine cells, in
 * row-major order, to and from a 72-byte array of 8-byte doubles in ByteBuffer's default
 * big-endian order. The static block calls the native initIDs once, when the class is first
 * initialized.
 */
package com.obrivik.gpslibrary.utility;

import android.util.Log;

import java.nio.ByteBuffer;

import unnamed.Vector3;

public class Matrix3Type {
    /** indexed by [row, column]. **/
    private double[][] cells;

    static {
        // Runs once at class initialization, before any constructor or static method of this class
        // executes.
        initIDs();
    }

    public double getCell(int row, int column) {
        // There is no bounds check, so a row or column outside 0..2 throws
        // ArrayIndexOutOfBoundsException.
        return cells[row][column];
    }

    public void setCell(int row, int column, double val) {
        cells[row][column] = val;
    }
    /**
	 * Set this matrix to the identity matrix.
	 */
	public void setIdentity() {
        for (int row = 0; row < 3; row++)
        {
            for (int column = 0; column < 3; column++)
            {
                if (row == column)
                    cells[row][column] = 1;
                else
                    cells[row][column] = 0;
            }
        }
	}

    /**
     * Copy all cells of the given matrix into this matrix.
     */
    public void copyFrom(Matrix3Type m) {
        for (int row = 0; row < 3; row++)
        {
            for (int column = 0; column < 3; column++)
            {
                // Values are copied into this matrix's existing array, so later changes to m do
                // not affect this matrix; a null m throws NullPointerException.
                cells[row][column] = m.cells[row][column];
            }
        }
    }

    public Matrix3Type() {
		// The array must exist before setIdentity runs, because setIdentity writes into cells.
		cells = new double[3][3];
		setIdentity();
	}

	public Matrix3Type multiply(Matrix3Type m) {
		// Computes this times m, row of this by column of m, leaving both operands unchanged; for
		// example result[0][1] = c00*m01 + c01*m11 + c02*m21.
		Matrix3Type result = new Matrix3Type();
        for (int row = 0; row < 3; row++)
        {
            for (int column = 0; column < 3; column++)
            {
                result.cells[row][column] = getCell(row, 0) * m.getCell(0, column) +
                    getCell(row, 1) * m.getCell(1, column) +
                    getCell(row, 2) * m.getCell(2, column);
            }
        }
		return result;
	}

	public void transformVector(Vector3 v, Vector3 result) {
        // All three sums are evaluated before setComponents is called, so every component of v is
        // read before result is written.
        result.setComponents(
                getCell(0,0) * v.getX() + getCell(0,1) * v.getY() + getCell(0,2) * v.getZ(),
                getCell(1,0) * v.getX() + getCell(1,1) * v.getY() + getCell(1,2) * v.getZ(),
                getCell(2,0) * v.getX() + getCell(2,1) * v.getY() + getCell(2,2) * v.getZ());
    }

	/**
     * Return a String description of this matrix.
     */
    @Override
    public String toString()
    {
        // The identity matrix prints as "((1.0, 0.0, 0.0), (0.0, 1.0, 0.0), (0.0, 0.0, 1.0))".
        var result = new StringBuffer();

        result.append('(');
        for (int row = 0; row < 3; row++)
        {
            if (row > 0)
                result.append(", ");
            result.append('(');
            for (int column = 0; column < 3; column++)
            {
                if (column > 0)
                    result.append(", ");
                result.append(getCell(row, column));
            }
            result.append(')');
        }
        result.append(')');

        return result.toString();
    }


    /**
     *Return a byte[] value equivalent to this Matrix3Type.
     */
    public byte[] toBytes()
    {
        final int NUM_CELLS = 3 * 3;
        var buffer = ByteBuffer.allocate(NUM_CELLS * 8);
        for (int row = 0; row < 3; row++)
        {
            for (int column = 0; column < 3; column++)
            {
                // Row-major index; for example cell (2,1) gets index 7 and byte offset 56. The
                // absolute putDouble does not move the buffer position.
                int index = row * 3 + column;

                buffer.putDouble(index * 8, getCell(row, column));
            }
        }

        return buffer.array();
    }
    
    /**
     * Return a Matrix3Type equivalent to the byte[] value.
     */
    public static Matrix3Type fromBytes(byte[] data)
    {
        // Stays null for null input or for any length other than 72, so callers must check the
        // result.
        Matrix3Type result = null;
        if (data != null)
        {
            final int NUM_CELLS = 3 * 3;
            if (data.length == NUM_CELLS * 8)
            {
                var buffer = ByteBuffer.wrap(data);

                // The constructor's identity values are replaced, because the loop below
                // overwrites all nine cells.
                result = new Matrix3Type();

                for (int row = 0; row < 3; row++)
                {
                    for (int column = 0; column < 3; column++)
                    {
                        int index = row * 3 + column;

                        result.setCell(row, column, buffer.getDouble(index * 8));
                    }
                }

            }
            else
            {
                // After logging, the method returns null.
                Log.e("ERROR", "expected a byte array of size "  + NUM_CELLS * 8 + " but found " + data.length);

            }
        }

        return result;
    }
    
	private static native void initIDs();
}
