/*
 * Defines a Binder contract for six analytics calls and both of its ends. The stub, extended on
 * the receiving side, unpacks each incoming transaction and calls the matching abstract method;
 * the proxy, returned to remote callers, packs the same arguments into a Parcel and sends them
 * under the matching code. asInterface chooses between the two: an object in the same process is
 * used directly, anything else is wrapped in a proxy. The descriptor string, the transaction codes
 * and the order of values written must agree on both sides.
 */
package com.zennora.analytics;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.Map;

public interface IRemoteAgentInterface extends IInterface {
  public void onResume(String pageName, long timestamp)
      throws android.os.RemoteException;

  public void onPause(String pageName, long timestamp)
      throws android.os.RemoteException;

  public void onPageEnter(String pageName, long timestamp)
      throws android.os.RemoteException;

  public void onPageLeave(String pageName, long timestamp)
      throws android.os.RemoteException;

  public void onEventWithoutParams(String eventID, long timestamp)
      throws android.os.RemoteException;

  /**
   * params travels with Parcel.writeMap and arrives as the HashMap read by readHashMap, so its
   * keys and values must be types a Parcel can write.
   */
  public void onEvent(String eventID, Map params, long timestamp)
      throws android.os.RemoteException;

  /**
   * Abstract: the service supplies the six methods, and incoming transactions are turned into
   * calls on them.
   */
  public abstract static class RemoteAgentStub extends Binder implements IRemoteAgentInterface {
    public RemoteAgentStub() {
      // Registers this object under the descriptor, which is what lets queryLocalInterface in
      // asInterface find it within the same process.
      this.attachInterface(this, "com.zennora.analytics.IRemoteAgentInterface");
    }

    /**
     * Cast an IBinder object into an com.zennora.analytics.IRemoteAgentInterface interface,
     * generating a proxy if needed.
     */
    public static IRemoteAgentInterface asInterface(android.os.IBinder obj) {
      if ((obj == null)) {
        return null;
      }
      android.os.IInterface iin = obj.queryLocalInterface("com.zennora.analytics.IRemoteAgentInterface");
      // Same process: the stub itself is returned and calls are plain method calls with no
      // parceling.
      if (((iin != null) && (iin instanceof IRemoteAgentInterface))) {
        return ((IRemoteAgentInterface) iin);
      }
      // Other process: every call goes through a proxy that transacts on this binder.
      return new RemoteAgentProxy(obj);
    }

    @Override
    public android.os.IBinder asBinder() {
      return this;
    }

    @Override
    public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
      // Each case first checks the interface token written by the proxy, then reads values in
      // exactly the order the proxy wrote them.
      switch (code) {
        // Answers the standard descriptor query without a token check.
        case INTERFACE_TRANSACTION: {
          reply.writeString("com.zennora.analytics.IRemoteAgentInterface");
          return true;
        }

        case TRANSACTION_OnResume: {
          data.enforceInterface("com.zennora.analytics.IRemoteAgentInterface");
          String pageName = data.readString();
          long time = data.readLong();
          this.onResume(pageName, time);
          // Tells the proxy's readException that the call completed normally.
          reply.writeNoException();
          return true;
        }

        case TRANSACTION_OnPause: {
          data.enforceInterface("com.zennora.analytics.IRemoteAgentInterface");
          String pageName = data.readString();
          long time = data.readLong();
          this.onPause(pageName, time);
          reply.writeNoException();
          return true;
        }

        case TRANSACTION_OnPageEnter: {
          data.enforceInterface("com.zennora.analytics.IRemoteAgentInterface");
          String pageName = data.readString();
          long time = data.readLong();
          this.onPageEnter(pageName, time);
          reply.writeNoException();
          return true;
        }

        case TRANSACTION_OnPageLeave: {
          data.enforceInterface("com.zennora.analytics.IRemoteAgentInterface");
          String pageName = data.readString();
          long time = data.readLong();
          this.onPageLeave(pageName, time);
          reply.writeNoException();
          return true;
        }

        case TRANSACTION_OnEventWithoutParams: {
          data.enforceInterface("com.zennora.analytics.IRemoteAgentInterface");
          String eventID = data.readString();
          long time = data.readLong();
          this.onEventWithoutParams(eventID, time);
          reply.writeNoException();
          return true;
        }

        case TRANSACTION_OnEvent: {
          data.enforceInterface("com.zennora.analytics.IRemoteAgentInterface");
          String eventName = data.readString();
          // Read order is string, map, long, matching the proxy's writes; the map values are read
          // with this class's loader.
          Map map = data.readHashMap(getClass().getClassLoader());
          long time = data.readLong();
          this.onEvent(eventName, map, time);
          reply.writeNoException();
          return true;
        }
      }
      // Codes not listed fall through to Binder's own handling.
      return super.onTransact(code, data, reply, flags);
    }

    /**
     * Client side: each method writes the token and arguments, makes a blocking transact and then
     * checks the reply for a remote exception.
     */
    private static class RemoteAgentProxy implements IRemoteAgentInterface {
      private android.os.IBinder remote;

      RemoteAgentProxy(android.os.IBinder remote) {
        this.remote = remote;
      }

      @Override
      public IBinder asBinder() {
        return remote;
      }

      @Override
      public void onResume(String pageName, long timestamp)
          throws android.os.RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
          data.writeInterfaceToken("com.zennora.analytics.IRemoteAgentInterface");
          data.writeString(pageName);
          data.writeLong(timestamp);
          // Flags 0 makes this a two-way call, so the caller waits until the remote method
          // returns.
          remote.transact(TRANSACTION_OnResume, data, reply, 0);
          // Rethrows an exception the receiving side wrote into the reply.
          reply.readException();
        } finally {
          reply.recycle();
          data.recycle();
        }
      }

      @Override
      public void onPause(String pageName, long timestamp)
          throws android.os.RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
          data.writeInterfaceToken("com.zennora.analytics.IRemoteAgentInterface");
          data.writeString(pageName);
          data.writeLong(timestamp);
          remote.transact(TRANSACTION_OnPause, data, reply, 0);
          reply.readException();
        } finally {
          reply.recycle();
          data.recycle();
        }
      }

      @Override
      public void onPageEnter(String pageName, long timestamp)
          throws android.os.RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
          data.writeInterfaceToken("com.zennora.analytics.IRemoteAgentInterface");
          data.writeString(pageName);
          data.writeLong(timestamp);
          remote.transact(TRANSACTION_OnPageEnter, data, reply, 0);
          reply.readException();
        } finally {
          reply.recycle();
          data.recycle();
        }
      }

      @Override
      public void onPageLeave(String pageName, long timestamp)
          throws android.os.RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
          data.writeInterfaceToken("com.zennora.analytics.IRemoteAgentInterface");
          data.writeString(pageName);
          data.writeLong(timestamp);
          remote.transact(TRANSACTION_OnPageLeave, data, reply, 0);
          reply.readException();
        } finally {
          reply.recycle();
          data.recycle();
        }
      }

      @Override
      public void onEventWithoutParams(String eventID, long timestamp)
          throws android.os.RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
          data.writeInterfaceToken("com.zennora.analytics.IRemoteAgentInterface");
          data.writeString(eventID);
          data.writeLong(timestamp);
          remote.transact(TRANSACTION_OnEventWithoutParams, data, reply, 0);
          reply.readException();
        } finally {
          reply.recycle();
          data.recycle();
        }
      }

      @Override
      public void onEvent(String eventID, Map params, long timestamp)
          throws android.os.RemoteException
      {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
          data.writeInterfaceToken("com.zennora.analytics.IRemoteAgentInterface");
          data.writeString(eventID);
          // The map sits between the id and the timestamp; moving it would put the reads in
          // onTransact out of step with these writes.
          data.writeMap(params);
          data.writeLong(timestamp);
          remote.transact(TRANSACTION_OnEvent, data, reply, 0);
          reply.readException();
        } finally {
          reply.recycle();
          data.recycle();
        }
      }
    }

    /**
     * Codes start at FIRST_CALL_TRANSACTION, the first code Binder leaves for user calls, and the
     * stub's switch and the proxy must use the same numbers; for example onEvent is
     * FIRST_CALL_TRANSACTION + 5.
     */
    static final int TRANSACTION_OnResume = (IBinder.FIRST_CALL_TRANSACTION + 0);
    static final int TRANSACTION_OnPause = (IBinder.FIRST_CALL_TRANSACTION + 1);
    static final int TRANSACTION_OnPageEnter = (IBinder.FIRST_CALL_TRANSACTION + 2);
    static final int TRANSACTION_OnPageLeave = (IBinder.FIRST_CALL_TRANSACTION + 3);
    static final int TRANSACTION_OnEventWithoutParams = (IBinder.FIRST_CALL_TRANSACTION + 4);
    static final int TRANSACTION_OnEvent = (IBinder.FIRST_CALL_TRANSACTION + 5);
  }
}
