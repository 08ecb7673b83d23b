/*
 * Holds a mutable character sequence in one of three forms: its own table of fixed-length
 * fragments, a view on a range of a parent set, or a chain of other sets whose lengths add up to
 * this set's length. Appends copy text into fragments and grow the fragment table on demand. A
 * view is first copied into its own fragments by detachFromParent before any append or write, so
 * the parent's characters are not changed through it. After convertToSuperSet, each append adds a
 * chain element instead of copying. Reads such as charAt, getChars, toString, the comparisons and
 * hashCode dispatch on the active form, and hash caches hashCode until an append or write resets
 * it.
 */
package com.zalnoren.mbs.impl.services.upnp.xml.parser;

// Character sequence stored in fixed-length fragments. A set may also be a view on a
// part of a parent set or a chain of other sets.
public class CharSet {

  /**
   * <code>DEFAULT_FRAGMENT_LENGTH</code> contain the default fragment length.
   */
  public static final int DEFAULT_FRAGMENT_LENGTH = 128;

  /**
   * <code>DEFAULT_FRAGMENT_COUNT</code> contain the default initial count of fragments.
   */
  public static final int DEFAULT_FRAGMENT_COUNT = 7;

  /**
   * <code>DEFAULT_EARLY_FRAGMENT_COUNT</code> contain the default count of fragments allocated at the start.
   */
  public static final int DEFAULT_EARLY_FRAGMENT_COUNT = 1;

  /**
   *<code>iLength</code> - contain the actual length of character set
   */
  protected int iLength = 0;

  // main character buffer. i.e. where the actual contents lies
  private char mainBuff[][] = null;

  // fragment length for main buffer, used in fetching and local operations
  private int fragmentLength = 0;

  /**
   * <code>parent</code> contain the set whose part this CharSet is.
   * It is used for performance optimization of the parsing (it avoid content copying).
   */
  private CharSet parent = null;

  /**
   * <code>parentOffset</code> contain the begin of this set as offset in it's parent
   */
  protected int parentOffset = 0;

  /**
   * cached hash code, 0 if not computed yet
   */
  private int hash = 0;

  /**
   * <code>fragmentCount</code> contain the initial count of fragments when creating the CharSet
   * by simple appending.
   */
  private int fragmentCount;

  /**
   * <code>earlyFragmentCount</code> contain the count of fragments allocated
   * at the start.
   */
  private int earlyFragmentCount;

  /**
   * It holds all sub sets that must be refered in this CharSet. So the charset can be changed as one thing but to always hold
   * reference to only one location of memory.
   */
  private CharSet[] superChain = null;

  /**
   * Count of used slots in superChain; -1 while the set is not chained, and set to 0 or 1 by
   * convertToSuperSet.
   */
  private int superLen = -1;

  /**
   * Builds a set with default sizes and copies the string into its own fragments.
   */
  public CharSet(String content) {
    this();
    this.append(content);
  }

  public CharSet() {
    this(DEFAULT_FRAGMENT_LENGTH);
  }

  public CharSet(int fragmenLength) {
    this(fragmenLength, DEFAULT_FRAGMENT_COUNT);
  }

  public CharSet(int fragmentLength, int fragmentCount) {
    this(fragmentLength, fragmentCount, DEFAULT_EARLY_FRAGMENT_COUNT);
  }

  /**
   * No fragment table exists until the first append calls postInit. earlyFragmentCount is clamped
   * because postInit creates that many fragments in a table of fragmentCount slots; for example
   * (128, 2, 5) creates 2 fragments up front.
   */
  public CharSet(int fragmentLength, int fragmentCount, int earlyFragmentCount) {
    this.fragmentLength = fragmentLength;
    if (earlyFragmentCount > fragmentCount) {
      earlyFragmentCount = fragmentCount;
    }
    this.fragmentCount = fragmentCount;
    this.earlyFragmentCount = earlyFragmentCount;
  }

  public void append(String part){
    append(part, 0, part.length());
  }

  public void append(String part, int offset, int len){
    hash = 0;
    // A chained set links a new single-fragment set of length len + 1, so the whole text fits into
    // one fragment of that element.
    if(superChain!=null)
    {
      final CharSet x = new CharSet(len + 1, 1);
      x.append(part, offset, len);
      append(x);
      return;
    }

    if(null != parent){
      detachFromParent();
    }

    if(mainBuff == null){
      postInit();
    }

    int fragmentIndex;
    int fragmentOffset;
    int fragmentFreeElems;
    int nextOffset = offset;
    int nextLength = len;
    // Each pass fills the rest of the current fragment and moves to the next. Example with
    // fragmentLength 128, iLength 120 and len 300: 8 chars go to fragment 0, then 128 to fragment
    // 1 and 128 to fragment 2, and the last 36 go to fragment 3 after the break, ending at iLength
    // 420.
    while(true){
      fragmentIndex = iLength / fragmentLength;
      fragmentOffset = iLength % fragmentLength;
      fragmentFreeElems = fragmentLength - fragmentOffset;
      resize(fragmentIndex);
      // Using <= lets the last piece exactly fill a fragment; the next append then starts at
      // offset 0 of the next index.
      if(nextLength <= fragmentFreeElems){
        break;
      }
      part.getChars(nextOffset, nextOffset + fragmentFreeElems, this.mainBuff[fragmentIndex], fragmentOffset);
      iLength += fragmentFreeElems;
      nextOffset += fragmentFreeElems;
      nextLength -= fragmentFreeElems;
    }

    part.getChars(nextOffset, nextOffset + nextLength, this.mainBuff[fragmentIndex], fragmentOffset);
    iLength += nextLength;
  }

  public void append(char n){
    hash = 0;
    // In chain mode the char is wrapped in its own two-char set and linked.
    if(superChain!=null)
    {
      final CharSet x = new CharSet(2, 1);
      x.append(n);
      append(x);
      return;
    }

    if(parent != null){
      detachFromParent();
    }
    if(mainBuff == null){
      postInit();
    }
    int fragmentIndex;
    int fragmentOffset;
    if(iLength == 0){
      resize(0);
      this.mainBuff[0][0] = n;
      iLength ++;
      return;
    }
    // Example: fragmentLength 128 and iLength 130 put the char at fragment 1, offset 2.
    fragmentIndex = iLength / fragmentLength;
    fragmentOffset = iLength % fragmentLength;
    resize(fragmentIndex);
    this.mainBuff[fragmentIndex][fragmentOffset] = n;

    iLength ++;
  }

  public void append(char part[]){
    append(part, 0, part.length);
  }

  /**
   * Same fragment-filling loop as the String append, copying with System.arraycopy instead of
   * getChars.
   */
  public void append(char part[], int offset, int count){
    hash = 0;
    if(superChain!=null)
    {
      final CharSet x = new CharSet(count + 1, 1);
      x.append(part, offset, count);
      append(x);
      return;
    }
    if(parent != null){
      detachFromParent();
    }

    if(mainBuff == null){
      postInit();
    }

    int fragmentIndex;
    int fragmentOffset;
    int fragmentFreeElems;
    int nextOffset = offset;
    int nextCount = count;
    while(true){
      fragmentIndex = iLength / fragmentLength;
      fragmentOffset = iLength % fragmentLength;
      fragmentFreeElems = fragmentLength - fragmentOffset;
      resize(fragmentIndex);
      if(nextCount <= fragmentFreeElems){
        break;
      }
      System.arraycopy(part, nextOffset, this.mainBuff[fragmentIndex], fragmentOffset, fragmentFreeElems);
      iLength += fragmentFreeElems;
      nextOffset += fragmentFreeElems;
      nextCount -= fragmentFreeElems;
    }

    System.arraycopy(part, nextOffset, this.mainBuff[fragmentIndex], fragmentOffset, nextCount);
    iLength += nextCount;

  }

  /**
   * In chain mode ch itself is linked, not copied, so later writes to ch show through this set,
   * while iLength grows only by ch's length at the time of the call.
   */
  public void append(CharSet ch){
    hash = 0;
    if(superChain!=null)
    {
      // A free slot is left while superLen is below the table size; a full table of 10 is copied
      // into one of 20 before the new element is stored.
      if(superLen < superChain.length)
      {
        superChain[superLen++]  = ch;
        iLength+=ch.length();
      }
      else
      {
        CharSet [] tmp = new CharSet[superLen+10];
        System.arraycopy(superChain, 0, tmp, 0, superLen);
        superChain = tmp;
        superChain[superLen++]  = ch;
        iLength+=ch.length();
      }
      return ;
    }
    // Non-chained path: the characters of ch are read through getChars, so ch may be a view, a
    // fragment set or a chain, and are then copied here.
    char x[] = new char[ch.iLength];
    ch.getChars(x, 0, 0, ch.iLength);
    append(x);
    return ;
  }

  /**
   * A view reads its parent at parentOffset + i, a fragment set indexes its table directly, and a
   * chain walks its elements adding up their lengths.
   */
  public char charAt(int i){
    if(i < iLength){
      if(parent != null){
        return parent.charAt(parentOffset + i);
      }
      else if(superChain == null)
      {
        int fragmentIndex = i / fragmentLength;
        int fragmentOffset = i % fragmentLength;
        return mainBuff[fragmentIndex][fragmentOffset];
      }
      
      // Example: elements of length 3 and 5 with i = 4: after the first element index is 3 and pos
      // is 3, then index becomes 8, so the result is superChain[1].charAt(1).
      int index = 0, pos = 0;
      // The walk stops at the first empty slot, so unused chain capacity is never read.
      for(int z = 0; z<superChain.length && superChain[z] != null; ++z)
      {
        index += superChain[z].iLength;
        if(i < index)
        {
          return superChain[z].charAt(i - pos);
        }
        else
        {
          pos += superChain[z].iLength;
        }
      }
    }
    // Reached when i is not below iLength or when no chain element covers i.
    throw new IndexOutOfBoundsException("The index is out of range: " + i + "; length: " + iLength);
  }

  /**
   * Works in place and returns this. Only changed chars are written, so a view with nothing to
   * change stays attached to its parent; the first write goes through setCharAt, which detaches
   * it.
   */
  public CharSet toUpperCase() {
    for (int i = 0; i < iLength; i++) {
      char currentChar = charAt(i);
      char currentUpperCaseChar = Character.toUpperCase(currentChar);
      if (currentUpperCaseChar != currentChar) {
        setCharAt(i, currentUpperCaseChar);
      }
    }
    return this;
  }

  public CharSet toLowerCase() {
    for (int i = 0; i < iLength; i++) {
      char currentChar = charAt(i);
      char currentLowerCaseChar = Character.toLowerCase(currentChar);
      if (currentLowerCaseChar != currentChar) {
        setCharAt(i, currentLowerCaseChar);
      }
    }
    return this;
  }

  /**
   * Returns the char that was replaced. A chain subtracts element lengths until the index falls
   * inside one element and writes there with the local index; for example, lengths 3 and 5 with i
   * = 4 write index 1 of the second element. A view is detached first so that the write lands in
   * its own fragments.
   */
  public char setCharAt(int i, char c){
    if(i < iLength && i > -1){
      hash = 0;
      if(superChain != null)
      {
        for(int z = 0; z<superChain.length; ++z)
        {
          if(i < superChain[z].iLength)
          {
            char t = superChain[z].charAt(i);
            superChain[z].setCharAt(i, c);
            return t;
          }
          else
          {
            i -= superChain[z].iLength;
          }
        }
      }
      else if(parent != null){
        detachFromParent();
      }
      int fragmentIndex = i / fragmentLength;
      int fragmentOffset = i % fragmentLength;
      char t = mainBuff[fragmentIndex][fragmentOffset];
      mainBuff[fragmentIndex][fragmentOffset]= c;
      return t;
    }
    else{
      throw new IndexOutOfBoundsException("The index is out of range: " + i + "; length: " + iLength);
    }
  }

  /**
   * Chars with code 32 or lower count as white space. Returns this when nothing is cut, a new
   * empty set when all chars are white space, and otherwise a view on this set. For example, "  ab
   * " gives b = 2 and e = 3, so subSet(2, 2).
   */
  public CharSet trim(){
    if(0 == iLength){
      return this;
    }

    int b = 0;
    int e = iLength - 1;
    while(b <= e && charAt(b) <= 32){
      ++b;
    }

    if(b > e)
      return new CharSet(); // white space only

    // No lower bound is needed: charAt(b) is above 32 and b <= e, so this loop stops at b at the
    // latest.
    while(charAt(e) <= 32){
      --e;
    }

    if(b == 0 && e == iLength - 1)
      return this; // no white space

    return subSet(b,e - b + 1);
  }

  /**
   * Unlike trim, a set with only trailing white space is shortened in place by lowering iLength,
   * so "ab  " becomes "ab" and this is returned; the cut chars stay in the buffer. Leading white
   * space still gives a new view.
   */
  public CharSet trimToSame() {
    if(0 == iLength){
      return this;
    }

    int b = 0;
    int e = iLength - 1;
    while(b <= e && charAt(b) <= 32){
      ++b;
    }

    if(b > e)
      return new CharSet(); // white space only

    while(charAt(e) <= 32){
      --e;
    }

    if(b == 0)
    {
      if(e == iLength - 1)
        return this; // no white space
      else
      {
        iLength = e + 1;
        hash = 0;
        return this; // trailing white space cut off
      }
    }
    else
      return new CharSet(this, b, e-b + 1);
  }

  /**
   * Returns this when the range is the whole set; otherwise it returns a view, and the private
   * constructor throws IllegalArgumentException for a range outside this set.
   */
  public CharSet subSet(int start, int len){
    if(start == 0 && iLength == len)
    {
      return this;
    }
    else
    {
      return new CharSet(this, start, len);
    }
  }


  /**
   * end is exclusive, unlike the length argument of subSet, and the range is copied into the
   * result's own fragments at once; for example (2, 5) copies the 3 chars from index 2.
   */
  public CharSet detachedSubSet(int start, int end) {
    final CharSet tmp = new CharSet(this, start, end - start);
    tmp.detachFromParent();
    return tmp;
  }

  /**
   * Moves the current content into the first chain element so that later appends link sets instead
   * of copying. A view hands its parent link to that element and own fragments are handed over
   * without copying; an empty set gets an empty chain. A set that is already chained is left as it
   * is, and the new table holds 10 slots.
   */
  public CharSet convertToSuperSet()
  {
    if(superChain == null)
    {
      CharSet x = null;

      if(parent != null)
      {
        x = new CharSet();
        x.setParent(parent, parentOffset, iLength);
        parent = null;
      }
      else if(iLength > 0)
      {
        x = new CharSet();
        x.fragmentLength = fragmentLength;
        x.mainBuff = mainBuff;
        x.iLength = iLength;
        x.hash = hash;

        fragmentLength  = 0;
        mainBuff = null;
        iLength = 0;
        hash = 0;
      }

      superChain = new CharSet[10];
      if(x!=null)
      {
        superChain[0] = x;
        superLen = 1;
        iLength = x.length();
      }
      else
      {
        superLen = 0;
        iLength = 0;
      }
    }
    return this;
  }

  /**
   * Copies the viewed range out of the parent, sizes fragments like the topmost ancestor, then
   * refills this set through append.
   */
  public CharSet detachFromParent(){
    if(parent != null){
      final char tmp[] = new char[iLength];
      parent.getChars(tmp, parentOffset, 0, iLength);
      CharSet root = parent;
      while(root.parent != null){
        root = root.parent;
      }

      // a root converted to a chained set has no fragments of its own
      fragmentLength = root.fragmentLength > 0 ? root.fragmentLength : DEFAULT_FRAGMENT_LENGTH;
      // Example: 300 chars with fragmentLength 128 give early = 2, so 3 fragments (384 chars) are
      // created up front. Under one fragment's worth of chars, only an empty table of
      // DEFAULT_FRAGMENT_COUNT slots is made, and resize fills it on demand.
      int early = iLength / fragmentLength;
      if(early > 0){
        mainBuff = new char[early + 1][];
        for(int i = 0; i <= early; i ++){
          mainBuff[i] = new char[fragmentLength];
        }
      }
      else {
        mainBuff = new char[DEFAULT_FRAGMENT_COUNT][];
      }
      // parent must be cleared before append below, which would otherwise call this method again;
      // iLength is reset so the copy is written from index 0.
      parent = null;
      parentOffset = -1;

      iLength = 0;
      append(tmp);
    }
    return this;
  }

  /**
   * Returns 1 if the characters were copied from this set's own buffer, 0 otherwise
   */
  public int getChars(char dest[], int srcOffset, int destOffset, int length){
    // The whole range must lie inside [0, iLength), so asking an empty set for zero chars copies
    // nothing and returns 0. Chains and views copy but return 0.
    if(srcOffset > -1 && srcOffset < iLength && (srcOffset + length) <= iLength){
      if(superChain != null)
        return getSuperChainChars(dest, srcOffset, destOffset, length);

      if(parent == null){
        // Example with fragmentLength 128, srcOffset 100 and length 200: endIndex is 299, so 28
        // chars come from fragment 0, 128 from fragment 1 and 44 from fragment 2.
        final int endIndex = srcOffset + length - 1;
        final int startFragmentIndex = srcOffset / fragmentLength;
        int startFragmentOffset = srcOffset % fragmentLength;
        final int endFragmentIndex = endIndex / fragmentLength;
        final int endFragmentOffset = endIndex % fragmentLength;
        if(startFragmentIndex < endFragmentIndex && endFragmentIndex < mainBuff.length){
          // The assignment inside the call reuses startFragmentOffset to hold the count taken from
          // the first fragment, which then advances destOffset.
          System.arraycopy(mainBuff[startFragmentIndex], startFragmentOffset, dest, destOffset, (startFragmentOffset = fragmentLength - startFragmentOffset));
          destOffset += startFragmentOffset;
          for(int i = startFragmentIndex + 1; i < endFragmentIndex; i ++){
            System.arraycopy(mainBuff[i], 0, dest, destOffset, fragmentLength);
            destOffset += fragmentLength;
          }
          System.arraycopy(mainBuff[endFragmentIndex], 0, dest, destOffset, endFragmentOffset + 1);
          return 1;
        }
        else if(startFragmentIndex == endFragmentIndex){
          System.arraycopy(mainBuff[startFragmentIndex], startFragmentOffset, dest, destOffset, length);
          return 1;
        }
      }
      else {
        parent.getChars(dest, parentOffset + srcOffset, destOffset, length);
      }
    }
    return 0;
  }

  /**
   * Equality is by characters against a CharSet, a String or a char[]; String.equals never returns
   * true for a CharSet argument, so the relation holds only from this side.
   */
  public boolean equals(Object obj){
    return equalsInternal(obj, false);
  }

  public boolean equalsIgnoreCase(Object obj){
    return equalsInternal(obj, true);
  }

  /**
   * Compares the prefix char by char through charAt; an empty prefix gives true, and a longer
   * prefix or any other argument type gives false.
   */
  public boolean startsWith(Object obj, boolean ignoreCase) {
    boolean result = false;
    if(obj instanceof String){
      String tmp = (String)obj;
      if(tmp.length() <= iLength){
        result = true;
        for(int i = 0; i < tmp.length() && result; i ++){
          result = cmpchr(ignoreCase, tmp.charAt(i), charAt(i));
        }
      }
    }
    else if(obj instanceof CharSet){
      CharSet tmp = (CharSet)obj;
      if(tmp.length() <= iLength){
        result = true;
        for(int i = 0; i < tmp.length() && result; i ++){
          result = cmpchr(ignoreCase, tmp.charAt(i), charAt(i));
        }
      }
    }
    else if(obj instanceof char[]){
      char tmp[] = (char[])obj;
      if(tmp.length <= iLength){
        result = true;
        for(int i = 0; i < tmp.length && result; i ++){
          result = cmpchr(ignoreCase, tmp[i], charAt(i));
        }
      }
    }
    return result;
  }

  /**
   * Destroy the content of this charset freeing the memory of the buffer(s)
   */
  public void destroy(){
    // A view only drops its parent link; own fragments are nulled so that they can be
    // garbage-collected.
    if(parent != null || mainBuff == null){
      parent = null;
    }
    else {
      for(int i = 0; i < mainBuff.length; i ++){
        mainBuff[i] = null;
      }
      mainBuff = null;
    }
  }

  /**
   * A view builds its text from the parent starting at parentOffset; a chain reaches
   * getSuperChainChars through internalToString and getChars.
   */
  public String toString(){
    if(iLength > 0){
      final StringBuffer x = new StringBuffer(iLength);
      if(parent == null){
        internalToString(x, 0, iLength);
      }
      else {
        parent.internalToString(x, parentOffset, iLength);
      }
      return x.toString();
    }
    return "";
  }

  /**
   * Copy what the src set represent
   *
   * @param src the source to copy
   */
  void copyFrom(CharSet src){
    // When src is itself a view, this set points at src's parent with the same offset, so reads
    // take one step; otherwise this set becomes a view on src.
    if(src.parent != null){
      this.parent = src.parent;
      this.parentOffset = src.parentOffset;
      this.iLength = src.iLength;
    } else {
      setParent(src, 0, src.iLength);
    }
  }

  /**
   * The copy is a view: on this set when it owns its content, or directly on this set's parent
   * when this set is a view.
   */
  public CharSet duplicate(){
    if(parent == null)
      return new CharSet(this, 0, iLength);
    CharSet x = new CharSet();
    x.setParent(parent, parentOffset, iLength);
    return x;
  }

  /**
   * Unlike the private constructor, a range beyond the parent's length leaves this set unchanged
   * and throws nothing.
   */
  CharSet setParent(CharSet parent, int begin, int len){
    if(parent.iLength >= begin + len){
      this.parent = parent;
      this.parentOffset = begin;
      this.iLength = len;
    }
    return this;
  }

  /**
   * Rewires a view to point at its topmost ancestor, adding offsets on the way. Example: C views B
   * at 2 and B views A at 5, so C ends up viewing A at 7.
   */
  public CharSet flatten(){
    if(parent != null){
      parent.assignToParent( this);
    }
    return this;
  }

  private CharSet assignToParent(CharSet cs){
    // Only a set whose parent is the receiver is rewired at each level, then the step repeats one
    // level up.
    if(parent != null && cs.parent == this){
      cs.parentOffset = cs.parentOffset + parentOffset;
      cs.parent = parent;
      parent.assignToParent(cs);
    }
    return cs;
  }

  /**
   * Grows the fragment table when the index is past its end, then creates the fragment if it is
   * missing. Below index 128 the table becomes 3 × index slots; for example index 7 gives 21. From
   * 128 on it becomes index + 512, so 200 gives 712.
   */
  private void resize(int fragmentIndex){
    if(fragmentIndex >= mainBuff.length){
      final int newFragmentsCount = fragmentIndex < 128? fragmentIndex * 2: 512;
      final char tmp[][] = new char[fragmentIndex + newFragmentsCount][];
      System.arraycopy(mainBuff, 0, tmp, 0, mainBuff.length);
      mainBuff = tmp;
    }
    if(mainBuff[fragmentIndex] == null){
      mainBuff[fragmentIndex] = new char[fragmentLength];
    }
  }

  /**
   * Builds a view without copying; the range must lie inside the parent or
   * IllegalArgumentException is thrown.
   */
  private CharSet(CharSet parent, int begin, int len){
    if(len + begin <= parent.iLength && begin >= 0){
      this.parent = parent;
      this.parentOffset = begin;
      this.iLength = len;
    }
    else {
      throw new IllegalArgumentException("CharSet cannot be built. Parent length: " + parent.iLength + "; begin at: " + begin + "; length: " + len);
    }
  }

  public int length(){
    return iLength;
  }

  /**
   * Uses the same 31 * h + c formula as String.hashCode. A result of 0 is indistinguishable from
   * the not-computed mark, so it is recomputed on each call.
   */
  public int hashCode() {
    int h = hash;
    if (h == 0) {
      int len = iLength;

      for (int i = 0; i < len; i++) {
        h = 31*h + charAt(i);
      }
      hash = h;
    }
    return h;
  }

  /**
   * Returns to an empty, non-chained state with no buffer; fragmentCount and earlyFragmentCount
   * are kept.
   */
  protected void clear () {
    this.iLength = 0;
    this.mainBuff = null;
    this.fragmentLength  = 0;
    this.parent = null;
    this.parentOffset = 0;
    this.hash = 0;
    this.superChain = null;
    this.superLen = -1;
  }

  /**
   * Lengths must match before any char is compared; other argument types and null give false.
   */
  private boolean equalsInternal(Object obj, boolean ignoreCase){
    boolean eq = false;
    if(obj instanceof char[]){
      char tmp[] = (char[])obj;
      if(tmp.length == iLength){
        eq = compare(tmp, ignoreCase);
      }
    }
    else if(obj instanceof CharSet){
      CharSet tmp = (CharSet)obj;
      if(tmp.iLength == iLength){
        eq = compare(tmp,ignoreCase);
      }
    }
    else if(obj instanceof String){
      String tmp = (String)obj;
      if(tmp.length() == iLength){
        eq = compare(tmp, ignoreCase);
      }
    }

    return eq;
  }

  /**
   * Compares this object with the specified object for equality.
   *
   * That equality is based on the underlying sequence of characters.
   *
   * @param anotherCharSet - the object to compare this CharSet against.
   * @return true if the given object is equal to this CharSet,
   * false otherwise.
   * @see #equals(Object)
   */
  private boolean compare(CharSet anotherCharSet, boolean ignoreCase) {
    // Walks this set in its active form and reads the other set through charAt at the matching
    // index.
    if(null != parent) {
      for(int i = 0; i < iLength; i++) {
        if(!cmpchr(ignoreCase, anotherCharSet.charAt(i), parent.charAt(parentOffset + i))) {
          return false;
        }
      }
    } else if (null != superChain) {
      int currentCharIndex = 0;
      for (int i = 0; i < superLen; i++) {
        CharSet currentChainCharSet = superChain[i];
        for (int ii = 0; ii < currentChainCharSet.iLength; ii++) {
          if (!cmpchr(ignoreCase, anotherCharSet.charAt(currentCharIndex++), currentChainCharSet.charAt(ii))) {
            return false;
          }
        }
      }
    } else {
      if (0 == iLength) {
        return true;
      }
      // Example: iLength 300 with fragmentLength 128 compares full fragments 0 and 1, then 44
      // chars of fragment 2. With iLength 256, lastFragmentLength is 0, so fragment 2 is never
      // read.
      int lastFragmentIndex = iLength / fragmentLength;
      for (int i = 0; i < lastFragmentIndex; i++) {
        char currentFragment[] = mainBuff[i];
        int intPartOfCharIndex = i * fragmentLength;
        for (int ii = 0; ii < fragmentLength; ii++) {
          if (!cmpchr(ignoreCase, anotherCharSet.charAt(intPartOfCharIndex + ii), currentFragment[ii])) {
            return false;
          }
        }
      }
      int lastFragmentLength = iLength % fragmentLength;
      int intPartOfCharIndex = lastFragmentIndex * fragmentLength;
      for (int ii = 0; ii < lastFragmentLength; ii++) {
        if (!cmpchr(ignoreCase, anotherCharSet.charAt(intPartOfCharIndex + ii), mainBuff[lastFragmentIndex][ii])) {
          return false;
        }
      }
    }
    return true;
  }


  /**
   * Compares this object with the specified array of characters for equality.
   *
   * @param charArray - the array of characters to compare this CharSet against.
   * @return true if the given array of characters is equal to this CharSet,
   * false otherwise.
   * @see #equals(Object)
   */
  private boolean compare(char charArray[], boolean ignoreCase) {
    if(null != parent) {
      for(int i = 0; i < iLength; i++) {
        if(!cmpchr(ignoreCase, charArray[i], parent.charAt(parentOffset + i))) {
          return false;
        }
      }
    } else if(null != superChain) {
      int currentCharIndex = 0;
      for (int i = 0; i < superLen; i++) {
        CharSet currentChainCharSet = superChain[i];
        for(int ii = 0; ii < currentChainCharSet.iLength; ii++) {
          if(!cmpchr(ignoreCase, charArray[currentCharIndex++], currentChainCharSet.charAt(ii))) {
            return false;
          }
        }
      }
    } else{
      if(0 == iLength) {
        return true;
      }
      // Same full-fragments-then-remainder split as the CharSet comparison, indexing the array
      // directly.
      int lastFragmentIndex = iLength / fragmentLength;
      for(int i = 0; i < lastFragmentIndex; i++) {
        char currentFragment[] = mainBuff[i];
        int intPartOfCharIndex = i * fragmentLength;
        for(int ii = 0; ii < fragmentLength; ii++) {
          if(!cmpchr(ignoreCase, charArray[intPartOfCharIndex + ii], currentFragment[ii])) {
            return false;
          }
        }
      }
      int lastFragmentLength = iLength % fragmentLength;
      int intPartOfCharIndex = lastFragmentIndex * fragmentLength;
      for(int ii = 0; ii < lastFragmentLength; ii++) {
        if(!cmpchr(ignoreCase, charArray[intPartOfCharIndex + ii], mainBuff[lastFragmentIndex][ii])) {
          return false;
        }
      }
    }
    return true;
  }

  private boolean compare(String string, boolean ignoreCase) {
    if(null != parent) {
      for(int i = 0; i < iLength; i++) {
        if(!cmpchr(ignoreCase, string.charAt(i), parent.charAt(parentOffset + i))) {
          return false;
        }
      }
    }
    else if (null != superChain)
    {
        int currentCharIndex = 0;
        for (int i = 0; i < superLen; i++) {
          CharSet currentChainCharSet = superChain[i];
          for (int ii = 0; ii < currentChainCharSet.iLength; ii++) {
            if (!cmpchr(ignoreCase, string.charAt(currentCharIndex++), currentChainCharSet.charAt(ii))) {
              return false;
            }
          }
        }
    }
    else {
      if(0 == iLength) {
        return true;
      }
      // Same split again, reading the string through charAt.
      int lastFragmentIndex = iLength / fragmentLength;
      for(int i = 0; i < lastFragmentIndex; i++) {
        char currentFragment[] = mainBuff[i];
        int intPartOfCharIndex = i * fragmentLength;
        for(int ii = 0; ii < fragmentLength; ii++) {
          if(!cmpchr(ignoreCase, string.charAt(intPartOfCharIndex + ii), currentFragment[ii])) {
            return false;
          }
        }
      }
      int lastFragmentLength = iLength % fragmentLength;
      int intPartOfCharIndex = lastFragmentIndex * fragmentLength;
      for(int ii = 0; ii < lastFragmentLength; ii++) {
        if(!cmpchr(ignoreCase, string.charAt(intPartOfCharIndex + ii), mainBuff[lastFragmentIndex][ii])) {
          return false;
        }
      }
    }
    return true;
  }

  /**
   * Without ignoreCase only exact matches count. Otherwise both chars are uppercased and, if still
   * different, lowercased from the uppercased forms, so chars whose cases do not map back one to
   * one can still match.
   */
  private boolean cmpchr(boolean ignoreCase, char f, char t){
    boolean result = f == t;
    if(ignoreCase && !result){
      char x = Character.toUpperCase(f);
      char y = Character.toUpperCase(t);
      result = x == y;
      if(!result){
        result = Character.toLowerCase(x) == Character.toLowerCase(y);
      }
    }
    return result;
  }

  /**
   * Follows parent links, adding offsets, down to the owning set and copies the range there
   * through getChars; a range outside the set throws IllegalArgumentException.
   */
  private void internalToString(StringBuffer b, int begin, int len){
    if(begin + len - 1 < iLength && begin > -1){
      if(parent == null){
        char[] charSetCharacters = new char[len];
        getChars(charSetCharacters, begin, 0, len);
        b.append(charSetCharacters);
      }
      else {
        parent.internalToString(b, parentOffset + begin, len);
      }
    }
    else {
      throw new IllegalArgumentException("String representation can not be built from begin index: " + begin + " and length: " + len);
    }
  }

  /**
   * Creates a table of fragmentCount slots and fills only the first earlyFragmentCount; resize
   * creates the rest as appends reach them.
   */
  private void postInit(){
    mainBuff = new char[fragmentCount][];
    for(int i = 0; i<earlyFragmentCount; i ++){
      mainBuff[i] = new char[fragmentLength];
    }
  }


  /**
   * Skips elements that lie wholly before srcOffset, then copies from each covering element in
   * turn. Example: elements of length 3 and 5, srcOffset 2 and length 4 copy 1 char from the first
   * element, then 3 from the second, and return. Every path returns 0.
   */
  private int getSuperChainChars(char[] dest, int srcOffset, int destOffset, int length) {
    int actualSrcOffset = srcOffset;
    int actualDestOffset = destOffset;
    int actualLength = length;
    for (int i = 0; i < superChain.length; i++) {
      CharSet currentChainElem = superChain[i];
      if (null != currentChainElem) {
        if (actualSrcOffset >= currentChainElem.iLength) {
          actualSrcOffset -= currentChainElem.iLength;
        } else {
          if ((actualLength + actualSrcOffset) < currentChainElem.iLength) {
            currentChainElem.getChars(dest, actualSrcOffset, actualDestOffset, actualLength);
            return 0;
          } else {
            int copyLength = currentChainElem.iLength - actualSrcOffset;
            currentChainElem.getChars(dest, actualSrcOffset, actualDestOffset, copyLength);
            actualDestOffset += copyLength;
            actualLength -= copyLength;
            actualSrcOffset = 0;
          }
        }
      }
    }
    return 0;
  }
}
