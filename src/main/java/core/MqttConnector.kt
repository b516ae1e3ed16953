/*
 * Opens one MQTT connection with Paho's asynchronous client and keeps it in memory only; connect
 * returns before the broker answers.
 */
package core

import org.eclipse.paho.client.mqttv3.MqttAsyncClient
import org.eclipse.paho.client.mqttv3.MqttConnectOptions
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence

object MqttConnector {
    private var client: MqttAsyncClient? = null

    /** Connects in the background to tcp://broker:port, with credentials when a user is given. */
    fun connect(broker: String, port: Int, user: String, password: String) {
        val options = MqttConnectOptions()
        if (user.isNotBlank()) {
            options.userName = user
            options.password = password.toCharArray()
        }
        // Each call builds a new client with a generated id and replaces the held one.
        client = MqttAsyncClient("tcp://$broker:$port", MqttAsyncClient.generateClientId(), MemoryPersistence())
            .apply { connect(options) }
    }
}
