/*
 * Singleton that reacts to connect, auth and error events on the default EventBus and wires the
 * write chain for the link that came up: l2Writer sends through l1Writer, which sends through the
 * gatt, stream or USB writer. Each connect sets the PackageUtils protocol type and re-registers
 * the reader, writers, session and protocol handler; BLE and stream connects also reset the
 * session and set the mode flags. An error event unregisters those objects. A type 1 BLE machine
 * authenticates after a 100 ms timer and becomes ready on an OK AuthInfo; type 2 is ready at once.
 */
package oaf.datahub;

import android.bluetooth.BluetoothDevice;

import com.dorvovan.oaf.device.AuthInfo;
import com.dorvovan.oaf.device.Status;

import de.greenrobot.event.EventBus;

import java.util.concurrent.TimeUnit;

import oaf.datahub.aio.FrameReader;
import oaf.datahub.aio.GattWriter;
import oaf.datahub.aio.L1Writer;
import oaf.datahub.aio.L2Writer;
import oaf.datahub.aio.StreamWriter;
import oaf.datahub.aio.UsbWriter;
import oaf.datahub.protocol.PackageUtils;
import oaf.datahub.protocol.ProtocolEventHandler;
import oaf.datahub.session.Session;

import org.scf4a.EventBleConnected;
import org.scf4a.EventDeviceReady;
import org.scf4a.EventError;
import org.scf4a.EventStreamConnected;
import org.scf4a.EventUsbConnected;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import rx.Observable;

public class DataHub
{
  /**
   * Built during class loading, before the static block below runs.
   */
  private static DataHub instance = new DataHub();
  private GattWriter gattWriter = new GattWriter();
  private L1Writer l1Writer = new L1Writer();
  private L2Writer l2Writer = new L2Writer();
  private FrameReader frameReader = new FrameReader();
  private Session session = new Session();
  private ProtocolEventHandler protocolHandler = new ProtocolEventHandler();
  private StreamWriter streamWriter = new StreamWriter();
  private UsbWriter usbWriter = new UsbWriter();
  private PackageUtils packageUtils = new PackageUtils();
  private BluetoothDevice device;
  private Logger logger;
  private GattConnection gattConnection;
  /**
   * Set only by the BLE and stream connect handlers and read by sendData; a USB connect leaves
   * both as they were.
   */
  private static boolean streamMode = false;
  private static boolean bleMode = false;

  /**
   * Static initialisers run in text order, so instance is already built here; placing this block
   * above that field would hand null to the bus.
   */
  static
  {
    registerSelf();
  }

  private DataHub()
  {
    // The session gets this hub's PackageUtils, the object each connect handler sets the protocol
    // type on.
    this.session.setPackageUtils(this.packageUtils);
    this.logger = LoggerFactory.getLogger(getClass().getSimpleName());
  }

  public static DataHub getInstance()
  {
    return instance;
  }

  private static void registerSelf()
  {
    if (!EventBus.getDefault().isRegistered(instance))
      EventBus.getDefault().register(instance);
  }

  /**
   * Each isRegistered check keeps a repeated call from registering an object twice. The
   * GattConnection is included only once a BLE connect has created one.
   */
  private void registerHandlers()
  {
    if (!EventBus.getDefault().isRegistered(this.l1Writer))
      EventBus.getDefault().register(this.l1Writer);
    if (!EventBus.getDefault().isRegistered(this.l2Writer))
      EventBus.getDefault().register(this.l2Writer);
    if (!EventBus.getDefault().isRegistered(this.frameReader))
      EventBus.getDefault().register(this.frameReader);
    if (!EventBus.getDefault().isRegistered(this.session))
      EventBus.getDefault().register(this.session);
    if (!EventBus.getDefault().isRegistered(this.protocolHandler))
      EventBus.getDefault().register(this.protocolHandler);
    if ((this.gattConnection != null) && (!EventBus.getDefault().isRegistered(this.gattConnection)))
      EventBus.getDefault().register(this.gattConnection);
  }

  /**
   * Mirrors registerHandlers; each guard makes the call harmless for an object that is not
   * registered.
   */
  private void unregisterHandlers()
  {
    if (EventBus.getDefault().isRegistered(this.l1Writer))
      EventBus.getDefault().unregister(this.l1Writer);
    if (EventBus.getDefault().isRegistered(this.l2Writer))
      EventBus.getDefault().unregister(this.l2Writer);
    if (EventBus.getDefault().isRegistered(this.frameReader))
      EventBus.getDefault().unregister(this.frameReader);
    if (EventBus.getDefault().isRegistered(this.session))
      EventBus.getDefault().unregister(this.session);
    if (EventBus.getDefault().isRegistered(this.protocolHandler))
      EventBus.getDefault().unregister(this.protocolHandler);
    if ((this.gattConnection != null) && (EventBus.getDefault().isRegistered(this.gattConnection)))
      EventBus.getDefault().unregister(this.gattConnection);
  }

  /**
   * BLE mode is checked first, then stream mode. With neither flag set, as before any BLE or
   * stream connect, the data is dropped. Inside both handlers only data with the reset prefix
   * leads to a send.
   */
  public void sendData(byte[] data)
  {
    if ((bleMode) && (this.gattWriter != null))
    {
      this.gattWriter.handleReset(data);
      return;
    }
    if ((streamMode) && (this.streamWriter != null))
    {
      this.streamWriter.handleReset(data);
      return;
    }
  }

  /**
   * After this the hub receives no connect, auth or error events until it is registered again.
   */
  public void unregisterSelf()
  {
    EventBus.getDefault().unregister(instance);
  }

  /**
   * device must already be set by a BLE connect, because its address is read before the status
   * check. Any status other than OK is only logged.
   */
  public void onEventMainThread(AuthInfo authInfo)
  {
    this.device.getAddress();
    if (authInfo.getStatus() == Status.OK)
    {
      this.logger.debug("Auth OK");
      EventBus.getDefault().post(new EventDeviceReady(this.device.getName(), this.device.getAddress()));
    }
    else
    {
      this.logger.error("Auth FAIL");
    }
  }

  public void onEventMainThread(EventBleConnected event)
  {
    streamMode = false;
    bleMode = true;
    // Clears session state from any earlier link before the chain is rewired.
    this.session.reset();
    // A new GattConnection per connect; the old one is unregistered first.
    if ((this.gattConnection != null) && (EventBus.getDefault().isRegistered(this.gattConnection)))
      EventBus.getDefault().unregister(this.gattConnection);
    this.gattConnection = new GattConnection();
    this.logger.error("connected to machine = {}", event.getMachineType() + "");
    // Type 1 uses K100 and hands the gatt to OtaManager through bindGatt. Type 2 uses K200. Any
    // other type keeps the previous protocol type.
    if (1 == event.getMachineType())
    {
      this.packageUtils.setProtocolType(PackageUtils.ProtocolType.K100);
      this.gattConnection.bindGatt(event.getGatt());
    }
    else if (2 == event.getMachineType())
    {
      this.packageUtils.setProtocolType(PackageUtils.ProtocolType.K200);
    }
    this.gattConnection.bindEvent(event);
    // The session gets this connection's RssiMonitor, which bindEvent has just pointed at the new
    // gatt.
    this.session.setChannel(this.gattConnection.getRssiMonitor());
    this.gattWriter.setGatt(event.getGatt());
    this.gattWriter.setCharacteristic(event.getCharacteristic());
    this.gattWriter.setMachineType(event.getMachineType());
    // BLE chain: l2Writer, then l1Writer, then gattWriter.
    this.l1Writer.setWriter(this.gattWriter);
    this.l2Writer.setLowerWriter(this.l1Writer);
    this.l2Writer.setBleMode(true);
    // Unregistering first, then registering, leaves every handler and the new GattConnection
    // subscribed exactly once.
    unregisterHandlers();
    registerHandlers();
    // device must be set before the timer below reads its address and before AuthInfo arrives.
    this.device = event.getDevice();
    if (1 == event.getMachineType())
    {
      // authenticate shortly after the connection is set up
      String address = this.device.getAddress();
      // On the tick, DelayedConnect passes this address to PackageSender's authenticate. The
      // resulting AuthInfo event then leads to EventDeviceReady in the auth handler.
      Observable.timer(100L, TimeUnit.MILLISECONDS).subscribe(new DelayedConnect(this, address));
    }
    else if (2 == event.getMachineType())
    {
      // Type 2 skips authentication and is reported ready right away.
      EventBus.getDefault().post(new EventDeviceReady(this.device.getName(), this.device.getAddress()));
    }
  }

  /**
   * Only the pipeline objects stop receiving events; the hub stays registered, so a later connect
   * event rewires the chain and registers them again.
   */
  public void onEventMainThread(EventError event)
  {
    unregisterHandlers();
  }

  /**
   * Same reset and rewiring as a BLE connect, but always K200 and writing through streamWriter,
   * with no device-ready post. A GattConnection left from an earlier BLE link is registered again
   * too.
   */
  public void onEventMainThread(EventStreamConnected event)
  {
    streamMode = true;
    bleMode = false;
    this.session.reset();
    this.packageUtils.setProtocolType(PackageUtils.ProtocolType.K200);
    this.streamWriter.setStream(event.getOutputStream());
    this.l1Writer.setWriter(this.streamWriter);
    this.l2Writer.setLowerWriter(this.l1Writer);
    this.l2Writer.setBleMode(false);
    unregisterHandlers();
    registerHandlers();
  }

  /**
   * Rewires the chain to usbWriter with K200. The mode flags, the session and l2Writer's BLE mode
   * are left unchanged, so sendData still follows whatever the last BLE or stream connect set.
   */
  public void onEventMainThread(EventUsbConnected event)
  {
    this.packageUtils.setProtocolType(PackageUtils.ProtocolType.K200);
    this.usbWriter.setConnection(event.getConnection());
    this.usbWriter.setOutEndpoint(event.getEndpoint());
    this.l1Writer.setWriter(this.usbWriter);
    this.l2Writer.setLowerWriter(this.l1Writer);
    unregisterHandlers();
    registerHandlers();
  }
}
