/*
 * Implements the IDEA block cipher on 16-bit words, with a text wrapper. The constructor expands
 * an eight-word user key into 52 encryption subkeys and then derives the decryption subkeys from
 * them. encrypt packs characters into four-word blocks, runs Idea_Crypt with the encryption
 * schedule and emits hex. decrypt parses the hex back and runs the same routine with the
 * decryption schedule. Arithmetic goes through MyInt holders so that Mul can update its operands
 * in place.
 */
package ch.datatrans.javaclient;

public class Idea
{
  private static final int Idea_nofRound = 8;
  private static final int Idea_userKeyLen = 8;
  private static final int Idea_dataLen = 4;
  /**
   * Six subkeys for each of eight rounds plus four for the output step give 52. The key arrays
   * hold twice that number, and the schedules fill only the first 52.
   */
  private static final int Idea_keyLen = (6 * Idea_nofRound + 4);
  private static final int Idea_dataSize = Idea_dataLen * 2;
  private static final int Idea_userKeySize = Idea_userKeyLen * 2;
  private static final int Idea_keySize = Idea_keyLen * 2;

  /**
   * Multiplication is modulo 2^16+1, with 0 standing for 2^16; ones masks values to 16 bits.
   */
  private static final long mulMod = 65537;
  private static final long ones   = 65535;
  private static final long u_int32mask = 0xFFFFFFFFL;

  private int[] crypt_key_ = new int[Idea_keySize];
  private int[] decrypt_key_ = new int[Idea_keySize];

  /**
   * Sets x to x·y mod 65537 using the low-minus-high trick: lo − hi, or lo − hi + 65537 when lo <
   * hi. For 65535·65535 this gives lo 1 and hi 65534, so 4, matching (−2)·(−2). In the general
   * case y is overwritten with the high half, so callers reload such temporaries before using them
   * again. A result of 65536 is later masked to 0.
   */
  private final void Mul(MyInt x, MyInt y)
  {
    if(x.v==0)
        x.v=(mulMod-y.v);
    else if(y.v==0)
        x.v=(mulMod-x.v);
    else
    {
        x.v*=y.v;
        if((x.v&ones)>=(y.v=x.v>>16))
          x.v-=y.v;
        else
          x.v+=(mulMod-y.v);
    }
    x.v&=u_int32mask;
    y.v&=u_int32mask;
  }

  /**
   * Enciphers one block of four 16-bit words with the given schedule. Passing the inverted
   * schedule deciphers instead, which is how decrypt reuses it.
   */
  private final void Idea_Crypt(int[] dataIn,int[] dataOut,int[] key)
  {
    MyInt x0=new MyInt(), x1=new MyInt(), x2=new MyInt(), x3=new MyInt(), t0=new MyInt(), t1=new MyInt(), t2=new MyInt();
    int r=Idea_nofRound;
    int countdin = 0;
    int countdout = 0;
    int countkey = 0;
    x0.v=dataIn[countdin++];
    x1.v=dataIn[countdin++];
    x2.v=dataIn[countdin++];
    x3.v=dataIn[countdin];

    // Each round takes six subkeys: it multiplies x0 and x3, adds to x1 and x2, then runs a
    // multiply-add step on the XORed pairs, mixes its outputs back in and swaps the middle words.
    while(r>0){
        t1.v=key[countkey++];
        x1.v+=key[countkey++];
        x2.v+=key[countkey++];
        x2.v&=ones;
        t2.v=key[countkey++];

        Mul(x0,t1);x0.v&=ones;
        Mul(x3,t2);
        t0.v=key[countkey++];

        t1.v=(x0.v^x2.v);

        Mul(t0,t1);t0.v&=ones;
        t1.v=key[countkey++];
        t2.v=((x1.v^x3.v)+t0.v)&ones;
        Mul(t1,t2);t1.v&=ones;
        t0.v+=t1.v;x0.v^=t1.v;x3.v^=t0.v;x3.v&=ones;t0.v^=x1.v;x1.v=x2.v^t1.v;x2.v=t0.v;
        r--;
    }
    // The output step uses subkeys 48 to 51 and takes x2 before x1, which undoes the last round's
    // swap.
    t0.v=key[countkey++];
    Mul(x0,t0);dataOut[countdout++]=(int)(x0.v&ones);
    dataOut[countdout++]=(int)((key[countkey++]+x2.v)&ones);
    dataOut[countdout++]=(int)((key[countkey++]+x1.v)&ones);
    t0.v=key[countkey];
    Mul(x3,t0);dataOut[countdout]=(int)(x3.v&ones);
  }

  // multiplicative inverse modulo 65537 (binary extended Euclid)
  private static final int MulInv(int x)
  {
    // 1 is its own inverse, and so is 0, since it stands for 65536, which is −1 mod 65537.
    if(x<=1) return x;
    int N=x;
    // n1 and n2 start as x and 65537 and shrink by subtraction and halving, while a and b track
    // their coefficients. Before an odd coefficient is halved, 65537 is added or subtracted (and b
    // is shifted by N) so that the shift stays exact.
    int n1=x, n2=(int)mulMod, b2=1, a1=1, b1=0, a2=0;
    while(true)
    {
        if((n1&1)!=0)
        {
            if(n1<n2)
            {
                do
                {
                    n2-=n1;a2-=a1;b2-=b1;
                    // Results are brought into 0..65535, e.g. for 2 the value sought is 32769,
                    // since 2·32769 = 65538 ≡ 1.
                    if(n2==0) return (int)(ones&(a1<0?a1+mulMod:a1));
                    while((n2&1)==0)
                    {
                        if((a2&1)!=0)
                        {
                            if(a2<0){a2=(int)(a2+mulMod);b2-=N;}
                            else    {a2=(int)(a2-mulMod);b2+=N;}
                        }
                        n2>>=1;a2>>=1;b2>>=1;
                    }
                } while(n1<=n2);
            }
            n1-=n2;a1-=a2;b1-=b2;
            if(n1==0) return (int)(ones&(a2<0?a2+mulMod:a2));
        }
        else
        {
            if((a1&1)!=0)
            {
                if(a1<0){a1=(int)(a1+mulMod);b1-=N;}
                else    {a1=(int)(a1-mulMod);b1+=N;}
            }
            n1>>=1;a1>>=1;b1>>=1;
        }
    }
  }

  private final int AddInv(int x)
  {
    // Two's complement kept to 16 bits: 1 gives 65535 and 0 gives 0.
    return (int)((~x+1)&ones);
  }

  /**
   * Builds the decryption schedule by walking lo up from the first subkey and hi down from the
   * output-step subkeys, writing each mirrored pair in one pass through the temporary t.
   * Multiplicative subkeys go through MulInv, additive ones through AddInv, and the two
   * multiply-add subkeys of each round are copied unchanged.
   */
  private final void Idea_InvertKey(int[] key,int[] invKey)
  {
    int lo;
    int in[]=key;
    int out[]=invKey;
    {
        lo=0;
        int hi=6*Idea_nofRound;
        int t;
        t=MulInv(in[lo]);out[lo++]=MulInv(in[hi]);out[hi++]=t;
        t=AddInv(in[lo]);out[lo++]=AddInv(in[hi]);out[hi++]=t;
        t=AddInv(in[lo]);out[lo++]=AddInv(in[hi]);out[hi++]=t;
        t=MulInv(in[lo]);out[lo++]=MulInv(in[hi]);out[hi  ]=t;
        for(int i=3;i!=0;i--)
        {
            t=in[lo];out[lo++]=in[(hi-=5)];out[hi++]=t;
            t=in[lo];out[lo++]=in[hi];       out[hi  ]=t;
            t=MulInv(in[lo]);out[lo++]=MulInv(in[(hi-=5)]);out[hi++]=t;

            t=AddInv(in[lo]);out[lo++]=AddInv(in[++hi]);out[hi--]=t;
            t=AddInv(in[lo]);out[lo++]=AddInv(in[hi]);out[hi++]=t;
            t=MulInv(in[lo]);out[lo++]=MulInv(in[++hi]);out[hi  ]=t;
        }
        t=in[lo];out[lo++]=in[(hi-=5)];out[hi++]=t;
        t=in[lo];out[lo++]=in[hi];         out[hi  ]=t;
        out[lo]=MulInv(in[lo]);
        lo++;
        t=AddInv(in[lo]);out[lo  ]=AddInv(in[lo+1]);lo++;
        out[lo++]=t;
        out[lo]=MulInv(in[lo]);
    }
  }

  private final String to_hex(int int_in)
  {
    // Cipher outputs are masked below 0x10000, so each one becomes exactly four hex digits, e.g.
    // 26 becomes 001a.
    String S = Integer.toHexString(int_in);
    while (S.length() < 4) S = "0" + S;
    return S;
  }
  private final String from_array(int[] array_in,int sz)
  {
    String S = "";
    for (int x=0;x < sz;x++) S += to_hex(array_in[x]);
    return S;
  }
  private final void to_array(String S_in, int iteration,int sz,int[] array_in)
  {
       String S = "";
       // Block n starts at character 16n, and decrypt asks only for whole blocks, so each
       // four-character substring stays in range. A group that does not parse as hex becomes 0.
       int y = iteration * 16;
       for(int x = 0;x<sz;x++)
       {
           if ( y >= S_in.length() )
               S = "";
           else
               S = S_in.substring(y,y+4);
           y += 4;
           try
           {
               array_in[x] = Integer.parseInt(S, 16);
           }
           catch (Exception e)
           {
               array_in[x] = 0;
           }

       }
  }

    public String encrypt(String data_in)
    {
            int[] plain_data = new int[Idea_dataLen];
            int[] encrypted_data = new int[Idea_dataLen];
            // A null input throws here, and an empty one yields an empty string. The five
            // characters of "hello" make two blocks and 32 hex characters, with the second block
            // holding 'o' and three zero words.
            int ilaenge = data_in.length();
            String data_out = "";
            int i = 0;
            while(ilaenge > 0)
            {
           // pack four characters per block, zero-padded at the end
           for(int j = 0; j<Idea_dataLen;j++)
           {
                if (ilaenge <= 0)
                    plain_data[j] = 0;
                else
                    plain_data[j] = data_in.charAt(i);
                i++;
                ilaenge--;
            }
            Idea_Crypt(plain_data,encrypted_data,crypt_key_);

            data_out += from_array(encrypted_data,Idea_dataLen);

        }
        return data_out;
    }

    public String decrypt(String data_in)
    {
        String data_out = "";
        int[] plain_data = new int[Idea_dataLen];
        int[] encrypted_data = new int[Idea_dataLen];


        // Integer division drops any trailing partial block of fewer than 16 characters.
        for(int x = 0;x < data_in.length() / 16;x++)
        {
            to_array(data_in,x,Idea_dataLen,encrypted_data);
            Idea_Crypt(encrypted_data,plain_data,decrypt_key_);
            // Zero words are skipped, which removes the padding from encrypt but also drops any
            // NUL character of the original text.
            for(int j = 0;j<Idea_dataLen;j++)
                if ( plain_data[j] != 0)
                    data_out += (char)plain_data[j];
        }
        return data_out;
    }


    public Idea(int[] key_in,int sz)
    {
        for(int x =0;x<Idea_keySize;x++)
            decrypt_key_[x] = crypt_key_[x] = 0;

        // A key shorter than eight words leaves the remaining words at the zero set above, and the
        // words that are copied are not masked to 16 bits.
        for(int x = 0;(x < sz) && (x < Idea_userKeyLen);x++)
            crypt_key_[x] = key_in[x];
        // each further eight subkeys are the eight before, turned left by 25 bits
        for(int x = Idea_userKeyLen;x < Idea_keyLen;x++)
            crypt_key_[x] = ((crypt_key_[x - ((x + 1) % 8 == 0 ? 15 : 7)] << 9) | (crypt_key_[x - (x % 8 >= 6 ? 14 : 6)] >> 7)) & (int)ones;
        // Runs after the expansion because the inversion reads all 52 encryption subkeys.
        Idea_InvertKey(crypt_key_,decrypt_key_);
    }

}
