package bg.market.example;

import bg.market.replication.Replicated;

import jakarta.persistence.Entity;
import jakarta.persistence.Id;

import java.util.UUID;

@Entity
@Replicated(value = "category", uniqueValueIsIdentity = true)
public class Category {

    @Id
    private UUID id;

    private String name;

    protected Category() {
    }

    public Category(UUID id, String name) {
        this.id = id;
        this.name = name;
    }

    public UUID getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
