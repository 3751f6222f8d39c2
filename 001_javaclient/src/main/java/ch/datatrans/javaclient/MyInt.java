/*
 * Mutable long holder that lets Idea's Mul update its operands in place.
 */
package ch.datatrans.javaclient;

class MyInt
{
  public long v;

  private final void init(){v=0;}

  MyInt() {init();}
}
