package unnamed;

public class Vector3
{
  /**
   * The x,y,z component of the vector.
   */
  private double[] _components = new double[3];

  /**
   * Queries the component of the vector by index.
   *
   * @param index The index of the component.
   * @return The value of the component.
   */
  public double getComponent(int index)
  {
    // Valid indices are 0 to 2; any other index throws ArrayIndexOutOfBoundsException.
    return _components[index];
  }

  /**
   * Queries the X component of the vector.
   */
  public double getX()
  {
    return _components[0];
  }

  /**
   * Queries the Y component of the vector.
   */
  public double getY()
  {
    return _components[1];
  }

  /**
   * Queries the Z component of the vector.
   */
  public double getZ()
  {
    return _components[2];
  }

  /**
   * Creates a zero vector.
   */
  public Vector3()
  {
    this(0, 0, 0);
  }

  /**
   * Creates a arithmetic description of the vector.
   *
   * @return The arithmetic description of the vector.
   */
  @Override
  public String toString()
  {
    // Produces "(x, y, z)", e.g. (1.0, 2.0, 3.0) for new Vector3(1, 2, 3).
    StringBuffer buffer = new StringBuffer();

    for (int n = 0; n < 3; ++n)
    {
      buffer.append((n != 0) ? ", " : "(");

      buffer.append(getComponent(n));
    }

    return buffer.append(")").toString();
  }

  /**
   * Creates a vector from the specified parameters.
   *
   * @param x The initializer value for X.
   * @param y The initializer value for y.
   * @param z The initializer value for z.
   */
  public Vector3(double x, double y, double z)
  {
    setComponents(x, y, z);
  }

  /**
   * Sets the components of the vector.
   *
   * @param x The x component of the vector.
   * @param y The y component of the vector.
   * @param z The z component of the vector.
   */
  public void setComponents(double x, double y, double z)
  {
    _components[0] = x;
    _components[1] = y;
    _components[2] = z;
  }

  /**
   * Adds vector to this vector.
   *
   * @param vec The vector to add to this one.
   */
  public void add(Vector3 vec)
  {
    // Passing this vector as vec doubles every component.
    _components[0] += vec.getX();
    _components[1] += vec.getY();
    _components[2] += vec.getZ();
  }

  /**
   * Divides all vector components by a scalar value.
   *
   * @param scalar The value to divide all vector components by.
   */
  public void divide(double scalar)
  {
    // Dividing by zero throws nothing: components become infinite, or NaN where the component is
    // 0.
    _components[0] /= scalar;
    _components[1] /= scalar;
    _components[2] /= scalar;
  }

  /**
   * Performs a interpolation between the two intermediate vectors and recalculates this
   * vector based on the result.
   *
   * @param delta The interpolation factor.
   * @param va    The starting vector.
   * @param vb    The ending vector.
   */
  public void lerp(double delta, Vector3 va, Vector3 vb)
  {
    // Each component reads va and vb before writing it, so this vector may also be passed as va or
    // vb.
    _components[0] = GeoFileUtils.lerp(delta, va.getX(), vb.getX());
    _components[1] = GeoFileUtils.lerp(delta, va.getY(), vb.getY());
    _components[2] = GeoFileUtils.lerp(delta, va.getZ(), vb.getZ());
  }

  /**
   * Calculates the length of the vector.
   *
   * @return The length of the vector.
   */
  public double length()
  {
    // Example: (3, 4, 0) has length 5.
    return Math.sqrt(getX() * getX() + getY() * getY() + getZ() * getZ());
  }
}
